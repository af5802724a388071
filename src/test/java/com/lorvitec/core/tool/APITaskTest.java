/*
 * Sends a GET login call through APITask to the stub server, for a user whose password holds
 * characters that have meaning in a query string, and waits for the success callback. The
 * anonymous subclass turns the response text into a Boolean with parseToSuccess and hands it on
 * with setResultData. The success callback then adds it to answers, which the test polls.
 */
package com.lorvitec.core.tool;

import static org.junit.Assert.assertEquals;

import com.lorvitec.paymovie.TestSupport;
import com.lorvitec.paymovie.user.UserObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class APITaskTest {

    /** A GET call's params reach the server as given, whatever characters they hold. */
    @Test
    public void getParamsReachTheServerAsGiven() throws Exception {
        TestSupport.freshDevice();
        TestSupport.startApp();
        // The password contains &, =, +, a space and #. Each of these would split or change a
        // query string if sent unencoded, so login succeeds only if every param arrives exactly as
        // given.
        StubServer.createUser("886912345678", "a&b=c+d #e", "Amy", UserObject.GENDER_MALE);
        List<Boolean> answers = new ArrayList<>();
        new APITask<Boolean>("http://api.example/loginAction", APITask.MODE_GET,
                new JSONObject().put("phone", "886912345678").put("password", "a&b=c+d #e")) {
            @Override
            public boolean onResult(String resultString) {
                setResultData(parseToSuccess(resultString));
                return true;
            }
        }.setOnCallBackSuccess(answers::add).run();
        TestSupport.waitUntil(() -> !answers.isEmpty());
        assertEquals("[true]", answers.toString());
    }
}
