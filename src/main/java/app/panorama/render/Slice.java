package app.panorama.render;

/**
 * A grid point of the image: values 0-2 hold its direction, 3 and 4 its
 * texture coordinates, 5 and 6 its projected x and y, 7 its depth.
 */
class Slice {

    float[] values = new float[8];
}
