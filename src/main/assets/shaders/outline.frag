precision mediump float;
varying vec2 texCoord;
uniform sampler2D tex;
uniform vec4 color;
uniform vec2 step;
void main() {
    float a = max(max(texture2D(tex, texCoord + vec2(step.x, 0.0)).a, texture2D(tex, texCoord - vec2(step.x, 0.0)).a),
                  max(texture2D(tex, texCoord + vec2(0.0, step.y)).a, texture2D(tex, texCoord - vec2(0.0, step.y)).a));
    vec4 c = texture2D(tex, texCoord);
    gl_FragColor = c + color * a * (1.0 - c.a);
}
