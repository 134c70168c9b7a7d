/*
 * Holds the server endpoints and fixed game settings that the activities read as static fields.
 * Each endpoint is built by appending a path to websiteUrl.
 */
package com.example.flyingbirdgame;

public class Config {

    // the game server; the system property "websiteUrl" points it elsewhere, such as at a stand-in on this machine
    public static String websiteUrl = System.getProperty("websiteUrl", "https://game-server.example/codecanyon/FlyingBirdGame");


    /**
     * These finals are computed once, when Config is first loaded, so the websiteUrl system
     * property must be set before any class touches Config. Reassigning websiteUrl afterwards
     * leaves every endpoint below pointing at the old base.
     */
    public static final String websiteHomeUrl = websiteUrl + "/index.php" ;
    public static final String privacyPolicyUrl = websiteUrl + "/privacy_policy.php" ;
    /**
     * Ends in an open query parameter that callers complete; StoreActivity appends its own package
     * name.
     */
    public static final String userProfile = websiteUrl + "/api/profile.php?app=" ;
    public static final String userFeedback = websiteUrl + "/api/feedback.php";
    public static final String userLogin = websiteUrl + "/api/login.php" ;
    public static final String userWithdrawal = websiteUrl + "/api/withdrawal.php" ;
    public static final String payLatest = websiteUrl + "/api/latestWithdrawal.json" ;
    public static final String userRegister = websiteUrl + "/api/register.php" ;
    public static final String userPointsUrl = websiteUrl + "/api/points.php" ;
    public static final String withdrawalSettings = websiteUrl + "/api/withdrawalSettings.php" ;
    public static final String appUpdate = websiteUrl + "/api/appUpdate.php" ;
    public static final String dailyGiftUrl = websiteUrl + "/api/daily-gift.php" ;
    /**
     * StoreActivity posts a bird name, email and price here and branches on the exact reply text.
     */
    public static final String storeURL = websiteUrl + "/api/store.php" ;
    public static final String userForgotPassword = websiteUrl + "/api/forgot-password.php" ;
    public static final String userAchievementsUrl = websiteUrl + "/api/achievements.php" ;
    public static final String deleteAccountUrl = websiteUrl + "/api/delete-account.php" ;

    public static final String userLoginLog = websiteUrl + "/api/login-log.php" ;


    // Feedback
    public static final String emailAddress = "youremail@domain.com";

    public static final int gamePoint = 1;


    public static final String ADS_NETWORK = "admob";

    public static final boolean isAdsForce = false;



}
