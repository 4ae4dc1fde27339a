// Stand-in for the config library's Config: settings given as a map of paths to string lists.
package com.typesafe.config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Config {
  private final Map<String, List<String>> settings;

  public Config(Map<String, List<String>> settings) {
    this.settings = new HashMap<>(settings);
  }

  public boolean hasPath(String path) {
    return settings.containsKey(path);
  }

  public List<String> getStringList(String path) {
    return settings.get(path);
  }
}
