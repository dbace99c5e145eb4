package com.dortevia.sdk;

import java.util.Map;

/**
 * Implemented by the app to receive the variation of a code experiment that it asked for with
 * DorteviaManager.getExperimentVariation.
 */
public interface DorteviaCodeExperimentListener {
    void baselineVariation(Map<String, Object> values);

    void experimentVariation(String variationName, Map<String, Object> values);
}
