// Stand-in for an unserved library's internal type that WidgetSupport's abstract callbacks take (obfuscated s.g).
package s;

public class g {
}
