precision mediump float;
varying vec2 texCoord;
uniform sampler2D tex;
uniform sampler2D maskTex;
void main() { gl_FragColor = texture2D(tex, texCoord) * texture2D(maskTex, texCoord).a; }
