precision mediump float;
varying vec2 texCoord;
uniform sampler2D tex;
uniform vec2 step;
void main() {
    vec4 sum = texture2D(tex, texCoord) * 0.4;
    sum += (texture2D(tex, texCoord - step) + texture2D(tex, texCoord + step)) * 0.2;
    sum += (texture2D(tex, texCoord - 2.0 * step) + texture2D(tex, texCoord + 2.0 * step)) * 0.1;
    gl_FragColor = sum;
}
