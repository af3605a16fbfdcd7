// Stand-in for an unserved library's internal type that WidgetSupport's abstract callbacks take (obfuscated s.f_2).
package s;

public class f_2 {
}
