/*
 * Gives access to a Configuration, which CaelusDatasource's constructor takes and copies.
 */
package com.synerel.venus.caelus;

public interface ConfigurationWrapper {
  Configuration getConfiguration();
}
