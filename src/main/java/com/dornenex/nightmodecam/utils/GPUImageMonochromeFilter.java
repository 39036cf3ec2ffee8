/*
 * GPUImage filter defined by a fragment shader. The shader computes each pixel's luminance,
 * multiplies it by an RGB colour, and blends that tint with the original colour by an intensity
 * weight, keeping alpha. The constructor pairs the shader with GPUImage's pass-through vertex
 * shader and keeps the intensity and colour it is given.
 */
package com.dornenex.nightmodecam.utils;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Turns each pixel into its luminance tinted by a colour, mixed with the input by intensity.
 */
public class GPUImageMonochromeFilter extends GPUImageFilter {
    /**
     * Intensity 0 gives the input unchanged and 1 gives the pure tint. The luminance weights sum
     * to 1, so white has luminance 1 and becomes filterColor itself.
     */
    public static final String MONOCHROME_FRAGMENT_SHADER = ""
            + "precision lowp float;\n"
            + "varying highp vec2 textureCoordinate;\n"
            + "uniform sampler2D inputImageTexture;\n"
            + "uniform float intensity;\n"
            + "uniform vec3 filterColor;\n"
            + "const mediump vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n"
            + "void main() {\n"
            + "    vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    float luminance = dot(textureColor.rgb, luminanceWeighting);\n"
            + "    vec3 tinted = luminance * filterColor;\n"
            + "    gl_FragColor = vec4(mix(textureColor.rgb, tinted, intensity), textureColor.a);\n"
            + "}";

    private final float mIntensity;
    private final float[] mColor;

    public GPUImageMonochromeFilter(final float intensity, final float[] color) {
        super(NO_FILTER_VERTEX_SHADER, MONOCHROME_FRAGMENT_SHADER);
        mIntensity = intensity;
        // The array is stored as passed, not copied.
        mColor = color;
    }
}
