// Stand-in for the one member of androidx.appcompat.widget.P that the providers call; the real
// class is not served here. It joins an error message's text and the URI it is about.
package androidx.appcompat.widget;

public final class P {

    private P() {
    }

    public static String i(Object obj, String str) {
        return str + obj;
    }
}
