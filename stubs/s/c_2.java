// Stand-in for an unserved library's internal type that WidgetSupport's abstract callbacks take (obfuscated s.c_2).
package s;

public class c_2 {
}
