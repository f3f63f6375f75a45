package com.wellerix.nav.api.v5.impl;

import com.wellerix.nav.api.v5.UserPreferenceResourceV5;
import com.wellerix.nav.persistence.relational.dao.UserPreferencesDAO;
import com.wellerix.nav.utils.SecurityUtil;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.security.core.userdetails.User;
import org.springframework.stereotype.Component;

/**
 * Preferences are keyed only by the logged-in user's username, so callers cannot address another
 * user's settings.
 */
@Primary
@Component("userPreferenceResourceV5")
public class UserPreferenceResourceV5Impl implements UserPreferenceResourceV5 {

  private UserPreferencesDAO userDao;

  /**
   * Bean for retrieving, updating and deleting settings for users.
   */
  @Autowired
  public UserPreferenceResourceV5Impl(DataSource dataSource) {
    // The DAO is built here over the injected DataSource rather than injected itself.
    userDao = new UserPreferencesDAO(dataSource);
  }

  /**
   * Retrieves user settings of the logged in user.
   * @return User settings for the user
   */
  @Override
  public String getPreferences() {
    User user = SecurityUtil.getLoggedInUser();
    return userDao.getPreferences(user.getUsername());
  }

  /**
   * Stores user settings in Metadata store.
   * @param preferences the body of the request, user settings in JSON format
   */
  @Override
  public void setPreferences(String preferences) {
    User user = SecurityUtil.getLoggedInUser();
    // The string is stored as given; this method does not parse it.
    userDao.setPreferences(user.getUsername(), preferences);

  }

  /**
   * Deletes user settings for the logged in user.
   */
  @Override
  public void deletePreferences() {
    User user = SecurityUtil.getLoggedInUser();
    userDao.deletePreferences(user.getUsername());
  }
}
