package lu.aldeza.push;

import java.util.Arrays;
import java.util.List;

public final class BuildConfig {
  public static final List<String> pushSubscriptions = Arrays.asList("habscht", "garbages");
}
