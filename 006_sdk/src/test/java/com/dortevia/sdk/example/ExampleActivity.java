/*
 * Starts the SDK in onCreate with the application context and an empty options map, then prints
 * the config. It then asks twice for the checkout-button variation through one listener that
 * prints whichever answer comes.
 */
package com.dortevia.sdk.example;

import android.app.Activity;
import android.os.Bundle;

import com.dortevia.sdk.DorteviaCodeExperimentListener;
import com.dortevia.sdk.managers.DorteviaManager;

import java.util.HashMap;
import java.util.Map;

/** An app that starts the SDK and asks for a code experiment's variation. */
public class ExampleActivity extends Activity {
    static final String APP_KEY = "example-app-key";

    /**
     * Prints the values with the map's toString, so a null map shows as null.
     */
    private final DorteviaCodeExperimentListener printer = new DorteviaCodeExperimentListener() {
        @Override
        public void baselineVariation(Map<String, Object> values) {
            System.out.println("example: baseline variation, values " + values);
        }

        @Override
        public void experimentVariation(String variationName, Map<String, Object> values) {
            System.out.println("example: variation " + variationName + ", values " + values);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DorteviaManager sdk = DorteviaManager.getInstance();
        // The SDK reads its options under hidden names, so the example sets none.
        sdk.initialize(getApplicationContext(), APP_KEY, new HashMap<String, Object>());
        System.out.println("example: initialize returned; config " + sdk.getConfig());

        System.out.println("example: asking for checkout-button");
        // If no config has arrived yet, this unforced ask waits in the queue, while the forced one
        // below answers with the baseline at once, as DorteviaManagerTest checks.
        sdk.getExperimentVariation("checkout-button", false, printer);
        System.out.println("example: asking for checkout-button, forcing the download");
        sdk.getExperimentVariation("checkout-button", true, printer);
    }
}
