/*
 * Accepts batches of log messages sent by the UI as a JSON array and passes each one to the
 * ClientLogger.
 */
package com.wellerix.nav.core.webapp;

import com.wellerix.nav.core.webapp.client.ClientLogMessage;
import com.wellerix.nav.core.webapp.client.ClientLogger;

import java.util.ArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Controller to handle logging requests from the UI
 */

@Controller
@RequestMapping("logs")
public class LogController {

  @Autowired
  private ClientLogger clientLogger;

  @RequestMapping(method = RequestMethod.PATCH,
      consumes = MediaType.APPLICATION_JSON_VALUE,
      produces = MediaType.APPLICATION_JSON_VALUE)
  public ResponseEntity<String> patchClientLog(@RequestBody ArrayList<ClientLogMessage> messages) {
    // Messages are logged in array order, and an empty array logs nothing but still gets 204. If
    // one log call throws, the earlier messages stay logged and the rest are skipped.
    for (ClientLogMessage message : messages) {
      clientLogger.log(message);
    }

    // The 204 response has no body, so the client has nothing to parse.
    return new ResponseEntity<>(HttpStatus.NO_CONTENT);
  }
}
