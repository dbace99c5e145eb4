package com.dortevia.sdk.example;

import com.dortevia.sdk.APIController;

import org.json.JSONObject;

/**
 * Calls every job of the decision API once and prints what comes back. Point it at a server with
 * -Ddortevia.baseURI=...; the token is the first argument.
 */
public class ClientExample {
  public static void main(String[] args) {
    APIController api = new APIController(args.length > 0 ? args[0] : "demo-token");
    String userId = "user-42";
    JSONObject attributes = new JSONObject().put("country", "NL");
    System.out.println("getConfig:                 " + api.getConfig(userId, attributes).join());
    System.out.println("getVariables:              " + api.getVariables(userId).join());
    System.out.println("getVariationForExperiment: " + api.getVariationForExperiment(userId, "checkout-button").join());
    System.out.println("getVariableValue:          " + api.getVariableValue(userId, "button-color", "#000000").join());
    System.out.println("getBucketing:              " + api.getBucketing(userId).join());
    System.out.println("getFeatureFlags:           " + api.getFeatureFlags(userId).join());
    System.out.println("isFeatureFlagEnabled:      " + api.isFeatureFlagEnabled(userId, "dark-mode").join());
    System.out.println("sendEvent:                 " + api.sendEvent(userId, attributes).join());
  }
}
