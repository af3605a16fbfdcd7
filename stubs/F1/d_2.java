// Stand-in for androidx.webkit's ConditionallySupportedFeature (obfuscated F1.d_2).
package F1;

public interface d_2 {
}
