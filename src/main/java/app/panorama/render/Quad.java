package app.panorama.render;

/**
 * A projected quad: 4 corners of {x, y, u, v}.
 */
class Quad {

    float[][] corners = new float[4][4];
}
