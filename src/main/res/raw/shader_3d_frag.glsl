// Interlaces the side-by-side frame into the display's views: each subpixel shows the channel of
// the left or right half that its view is mapped to, or nothing.
#extension GL_OES_EGL_image_external : require
precision highp float;

uniform samplerExternalOES uTexture;
uniform int uMapping[16];
uniform vec2 uScreenSize;
uniform int uViews;
uniform int uViewshift;
uniform int uViewmode;
uniform int uIsbgr;
uniform int uIslinks;
uniform float uWinkel;

varying vec2 vTexCoord;

// What view v shows: -1 nothing, 0 the left image, 1 the right image. A uniform array may only be
// indexed by a loop index here.
int mappingOf(int v) {
    int shown = -1;
    for (int i = 0; i < 16; i++) {
        if (i == v) {
            shown = uMapping[i];
        }
    }
    return shown;
}

// Channel c (0 red, 1 green, 2 blue) of the pixel at column x in row r (row 0 at the top).
float channel(float x, float r, int c, vec4 left, vec4 right) {
    // the subpixel's place on the panel, in subpixels from the left edge
    float p = 3.0 * x + (uIsbgr == 1 ? 2.0 - float(c) : float(c));
    // the lens slant moves the views by uWinkel subpixels per row
    float s = uIslinks == 1 ? p - r * uWinkel : p + r * uWinkel;
    // one lens spans uViewmode subpixels and shows uViews views across them
    float views = float(uViews);
    float v = mod(floor(s * views / float(uViewmode)) + float(uViewshift), views);
    int shown = mappingOf(int(v + 0.5));
    if (shown < 0) {
        return 0.0;
    }
    vec4 color = shown == 0 ? left : right;
    return c == 0 ? color.r : (c == 1 ? color.g : color.b);
}

void main() {
    float x = floor(gl_FragCoord.x);
    float r = floor(uScreenSize.y - gl_FragCoord.y);
    vec4 left = texture2D(uTexture, vec2(vTexCoord.x * 0.5, vTexCoord.y));
    vec4 right = texture2D(uTexture, vec2(0.5 + vTexCoord.x * 0.5, vTexCoord.y));
    gl_FragColor = vec4(channel(x, r, 0, left, right), channel(x, r, 1, left, right),
            channel(x, r, 2, left, right), 1.0);
}
