// Stand-in for the Flutter plugins' FlutterError (code, message, details) that pigeon callbacks fail with.
package m3;

public class e_2 extends Throwable {
    public final String a;
    public final Object b;

    public e_2(String code, String message, Object details) {
        super(message);
        this.a = code;
        this.b = details;
    }
}
