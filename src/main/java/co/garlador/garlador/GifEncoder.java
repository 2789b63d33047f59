package co.garlador.garlador;

/**
 * The encoder of a GifGenerator: the encoding itself (palette, frames, file) is done by the
 * gifgenerator native library, which keeps the state of the gif being made.
 */
class GifEncoder {
}
