/*
 * Accepts a support message form post, passes it to the SupportMessageEmitter and waits for its
 * id. It then redirects the browser back to the page it came from, with that id added as a
 * supportMessage query parameter. The redirect target is rebuilt from only the path, query and
 * fragment of the Referer header, with the path normalized by localPath.
 */
package com.wellerix.nav.core.webapp;

import com.wellerix.nav.core.webapp.support.SupportMessage;
import com.wellerix.nav.core.webapp.support.SupportMessageEmitter;
import com.google.common.base.Throwables;

import java.net.URISyntaxException;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.view.RedirectView;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Controller for interfacing the messages API.
 */
@Controller
@RequestMapping("messages")
public class MessageController {

  private Logger LOG = LoggerFactory.getLogger(MessageController.class);

  @Resource
  private SupportMessageEmitter supportMessageEmitter;

  @RequestMapping (method = RequestMethod.POST)
  public View post(@RequestParam String fromName,
      @RequestParam String fromEmailAddress,
      @RequestParam String subject,
      @RequestParam String body,
      @RequestParam(required = false, defaultValue = "true") boolean includeServerLogs,
      HttpServletRequest request) throws ExecutionException, InterruptedException, URISyntaxException {
    try {
      Future<UUID> future =
          supportMessageEmitter.emitMessage(new SupportMessage(fromName, fromEmailAddress, subject,
              body, includeServerLogs));
      // Blocks the request thread until the emitter's task finishes, and a failure in that task
      // arrives here as an ExecutionException.
      UUID messageId = future.get();

      // Return to referrer
      String referrer = request.getHeader("Referer");
      UriComponents referrerUri = UriComponentsBuilder.fromUriString(referrer).build();
      // The referrer's scheme, host and port are dropped, so the redirect has no host and its path
      // starts with a single slash.
      return new RedirectView(UriComponentsBuilder.newInstance()
          .path(localPath(referrerUri.getPath()))
          .query(referrerUri.getQuery())
          .fragment(referrerUri.getFragment())
          .queryParam("supportMessage", messageId).build().toUriString());
    } catch (Exception ex) {
      LOG.error("Failed to send support message", ex);
      // After logging, checked exceptions are wrapped in a RuntimeException and unchecked ones are
      // rethrown unchanged.
      throw Throwables.propagate(ex);
    }
  }

  /**
   * Strips every leading slash or backslash and adds back one slash, so the result never starts
   * with two. For example "//host/page" gives "/host/page", "\a" gives "/a", and null or "" gives
   * "/".
   */
  private static String localPath(String path) {
    if (path == null) {
      return "/";
    }
    int start = 0;
    while (start < path.length()
        && (path.charAt(start) == '/' || path.charAt(start) == '\\')) {
      start++;
    }
    return "/" + path.substring(start);
  }
}
