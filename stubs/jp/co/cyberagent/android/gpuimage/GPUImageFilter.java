/*
 * Stand-in for the GPUImage renderer's filter (not served by any registry here). No GL: a filter
 * only keeps its shaders and values, so the app's filter chain can be built and read.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageFilter {
    public static final String NO_FILTER_VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n"
            + "varying vec2 textureCoordinate;\n"
            + "void main() {\n"
            + "    gl_Position = position;\n"
            + "    textureCoordinate = inputTextureCoordinate.xy;\n"
            + "}";

    private final String mVertexShader;
    private final String mFragmentShader;

    public GPUImageFilter() {
        // Uses an empty fragment shader, unlike the library, whose default filter draws the
        // texture unchanged.
        this(NO_FILTER_VERTEX_SHADER, "");
    }

    public GPUImageFilter(final String vertexShader, final String fragmentShader) {
        mVertexShader = vertexShader;
        mFragmentShader = fragmentShader;
    }
}
