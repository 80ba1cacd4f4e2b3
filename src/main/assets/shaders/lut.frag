precision mediump float;
varying vec2 texCoord;
uniform sampler2D tex;
uniform sampler2D lutTex;
void main() {
    vec4 c = texture2D(tex, texCoord);
    gl_FragColor = vec4(texture2D(lutTex, vec2(c.r, 0.5)).r, texture2D(lutTex, vec2(c.g, 0.5)).g, texture2D(lutTex, vec2(c.b, 0.5)).b, c.a);
}
