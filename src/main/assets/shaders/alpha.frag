precision mediump float;
varying vec2 texCoord;
uniform sampler2D tex;
uniform float alpha;
void main() { gl_FragColor = texture2D(tex, texCoord) * alpha; }
