/*
 * Builds the backend's sessionEnd record from a SessionManager session, carrying its id and start
 * time; Gson serializes the annotated fields.
 */
package co.garlador.garlador;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * The end of a session, as the backend takes it.
 */
class SessionEndEvent {

    @SerializedName("type")
    final String type = "sessionEnd";
    @SerializedName("sessionId")
    final String sessionId;
    @SerializedName("startedAt")
    final Date startedAt;
    @SerializedName("createdAt")
    final Date createdAt = DateUtils.now();

    private SessionEndEvent(SessionManager.Session session) {
        sessionId = session.id;
        startedAt = session.startedAt;
    }

    static SessionEndEvent fromSession(SessionManager.Session session) {
        return new SessionEndEvent(session);
    }
}
