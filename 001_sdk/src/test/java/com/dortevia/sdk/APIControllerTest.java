/*
 * Runs the Java client against a local DecisionServer. startServer binds the server to a free port
 * and publishes that port through the dortevia.baseURI property, and stopServer shuts it down
 * after the last test. Each test joins the futures that APIController returns. The shared
 * controller is built during class loading, before the property is set, so these tests rely on the
 * base URI being read when each request is made.
 */
package com.dortevia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dortevia.sdk.utils.Errors;
import com.dortevia.sdk.utils.InvalidArgumentException;
import com.dortevia.stubs.DecisionServer;
import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class APIControllerTest {
  /**
   * Static for the class-level hooks; the unreachable-server test replaces it with a restarted
   * server.
   */
  private static HttpServer server;
  private static final APIController api = new APIController("demo-token");
  private static final String USER = "user-42";

  @BeforeClass
  public static void startServer() throws Exception {
    server = DecisionServer.start(0);
    System.setProperty("dortevia.baseURI", "http://localhost:" + server.getAddress().getPort());
  }

  @AfterClass
  public static void stopServer() {
    server.stop(0);
  }

  /**
   * Returns the message of the InvalidArgumentException that failed the future, and fails the test
   * if the future completes normally or fails with another cause.
   */
  private static String failureOf(CompletableFuture<?> future) {
    try {
      future.join();
    } catch (CompletionException e) {
      assertTrue(e.getCause() instanceof InvalidArgumentException);
      return e.getCause().getMessage();
    }
    fail("future did not fail");
    // Never reached, since fail throws; it only satisfies the compiler.
    return null;
  }

  @Test
  public void getConfigAnswersTheUsersWholeView() {
    JSONObject config = api.getConfig(USER, new JSONObject().put("country", "NL")).join();
    assertEquals(USER, config.getString("userId"));
    assertEquals(2, config.getJSONObject("bucketing").length());
  }

  @Test
  public void getVariablesListsEachVariableWithItsValue() {
    JSONArray variables = api.getVariables(USER).join();
    assertEquals(2, variables.length());
    assertEquals("button-color", variables.getJSONObject(0).getString("name"));
  }

  @Test
  public void variationIsStableAndMatchesBucketing() {
    String variation = api.getVariationForExperiment(USER, "checkout-button").join();
    // Asking twice must give the same answer, because the server picks a variation from a CRC32 of
    // the user id and the experiment name.
    assertEquals(variation, api.getVariationForExperiment(USER, "checkout-button").join());
    assertEquals(variation, api.getBucketing(USER).join().getString("checkout-button"));
  }

  @Test
  public void getVariableValueFollowsTheUsersVariation() {
    String variation = api.getVariationForExperiment(USER, "checkout-button").join();
    String expected = variation.equals("blue") ? "#0000ff" : "#00ff00";
    assertEquals(expected, api.getVariableValue(USER, "button-color", "#000000").join());
  }

  @Test
  public void featureFlagsFollowTheirRollout() {
    JSONArray flags = api.getFeatureFlags(USER).join();
    assertTrue(flags.toString().contains("dark-mode"));
    assertFalse(flags.toString().contains("legacy-export"));
    assertTrue(api.isFeatureFlagEnabled(USER, "dark-mode").join());
  }

  @Test
  public void sendEventIsRecorded() {
    JSONObject answer = api.sendEvent(USER, new JSONObject().put("clicked", "buy")).join();
    assertTrue(answer.getBoolean("recorded"));
    assertEquals("buy", answer.getJSONObject("event").getJSONObject("attributes").getString("clicked"));
  }

  @Test
  public void missingArgumentsFailTheFutureWithTheirMessage() {
    // Null arguments fail the future without reaching the server; when both are null the user id
    // is checked first, so that call gets userIdError rather than expNameError.
    assertEquals(Errors.userIdError, failureOf(api.getConfig(null)));
    assertEquals(Errors.userIdError, failureOf(api.getVariationForExperiment(null, null)));
    assertEquals(Errors.expNameError, failureOf(api.getVariationForExperiment(USER, null)));
    assertEquals(Errors.varNameError, failureOf(api.getVariableValue(USER, null, "x")));
    assertEquals(Errors.defaultValueError, failureOf(api.getVariableValue(USER, "button-color", null)));
    assertEquals(Errors.keyNameError, failureOf(api.isFeatureFlagEnabled(USER, null)));
  }

  @Test
  public void refusedTokenFailsWithTheServersMessage() {
    APIController stranger = new APIController("wrong-token");
    // The server answers 401 with this text as the body, and the client passes the body on as the
    // exception message.
    assertEquals("Unknown token: wrong-token", failureOf(stranger.getBucketing(USER)));
    assertEquals("Unknown token: wrong-token", failureOf(stranger.getVariationForExperiment(USER, "onboarding")));
  }

  @Test
  public void unreachableServerFailsTheFutureWithTheNetworkError() throws Exception {
    int port = server.getAddress().getPort();
    // With the server stopped, every request fails with an IOException as the future's cause.
    server.stop(0);
    try {
      for (CompletableFuture<?> future : new CompletableFuture<?>[] {
          api.getConfig(USER), api.isFeatureFlagEnabled(USER, "dark-mode")}) {
        try {
          future.join();
          fail("future did not fail");
        } catch (CompletionException e) {
          assertTrue(e.getCause() instanceof java.io.IOException);
        }
      }
    } finally {
      // Restarted on the same port so the property still points at it for tests that run after
      // this one; start reloads the data file, so the recorded events start again from none.
      server = DecisionServer.start(port);
    }
  }

  @Test
  public void unknownNamesGiveEmptyVariationDefaultValueAndAbsentFlag() {
    assertEquals("", api.getVariationForExperiment(USER, "no-such-experiment").join());
    assertEquals("fallback", api.getVariableValue(USER, "no-such-variable", "fallback").join());
    assertFalse(api.isFeatureFlagEnabled(USER, "no-such-flag").join());
  }
}
