package com.misalin.app;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

  @Test public void infoAnswersThroughTheBridge() throws Exception {
    MainActivity a = Host.open().get();
    JSONObject r = Host.call(a, "info", "{}", true);
    System.out.println(r);
    JSONObject w = Host.call(a, "watch", "{\"role\":\"partner\",\"token\":\"t\"}", true);
    System.out.println(w);
  }
}
