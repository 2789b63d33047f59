/*
 * Base for recording overflow strategies named "latest" or "timelapse". Both create and the
 * deserializer map "latest" to LatestStrategy and every other name, including unknown ones, to
 * TimelapseStrategy. The serializer writes an object with a name and a flat string data map, which
 * is the shape the deserializer reads, so a round trip keeps both. Two strategies are equal when
 * their classes and names match, whatever their data.
 */
package co.garlador.garlador;

import android.content.Context;
import android.support.annotation.Keep;

import java.lang.reflect.Type;
import java.util.Map;

public abstract class OverflowStrategy {

    @Keep
    public static final String LATEST = "latest";

    @Keep
    public static final String TIMELAPSE = "timelapse";

    /**
     * Transient, so Gson's default serialization skips it; the deserializer supplies its own
     * context.
     */
    protected final transient Context context;

    protected OverflowStrategy(Context context) {
        this.context = context;
    }

    /**
     * A null name throws NullPointerException.
     */
    static OverflowStrategy create(Context context, String name) {
        if (name.equals(LATEST)) {
            return new LatestStrategy(context);
        } else {
            return new TimelapseStrategy(context);
        }
    }

    abstract void addRecording(Recording recording);

    abstract void addShare(ShareBuffer buffer, String sharingURL);

    abstract Map<String,String> getData();

    abstract String getName();

    /**
     * By default every recording is accepted.
     */
    boolean accepts(Recording recording) {
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        } else {
            OverflowStrategy strategy = (OverflowStrategy)obj;
            return getName().equals(strategy.getName());
        }
    }

    static class StrategyDeserializer implements com.google.gson.JsonDeserializer<OverflowStrategy> {

        private final Context context;

        public StrategyDeserializer(Context context) {
            this.context = context;
        }

        @Override
        public OverflowStrategy deserialize(com.google.gson.JsonElement json, Type typeOfT, com.google.gson.JsonDeserializationContext deserializationContext) {
            com.google.gson.JsonObject object = json.getAsJsonObject();
            String name = object.get("name").getAsString();
            com.google.gson.JsonObject dataElement = object.getAsJsonObject("data");
            Type stringStringMap = new com.google.gson.reflect.TypeToken<Map<String, String>>() {}.getType();
            Map<String, String> data = new com.google.gson.Gson().fromJson(dataElement, stringStringMap);
            OverflowStrategy ret;
            if (name.equals(LATEST)) {
                LatestStrategy latest = new LatestStrategy(context);
                latest.setData(data);
                ret = latest;
            } else {
                TimelapseStrategy timelapse = new TimelapseStrategy(context);
                timelapse.setData(data);
                ret = timelapse;
            }
            return ret;
        }
    }

    static class StrategySerializer implements com.google.gson.JsonSerializer<OverflowStrategy> {

        @Override
        public com.google.gson.JsonElement serialize(OverflowStrategy strategy, Type type, com.google.gson.JsonSerializationContext context) {
            com.google.gson.JsonObject object = new com.google.gson.JsonObject();
            object.addProperty("name", strategy.getName());
            com.google.gson.JsonObject dataObj = new com.google.gson.JsonObject();
            for (Map.Entry<String, String> entry : strategy.getData().entrySet()) {
                dataObj.addProperty(entry.getKey(), entry.getValue());
            }
            object.add("data", dataObj);
            return object;
        }
    }
}
