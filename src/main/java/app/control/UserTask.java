package app.control;

/**
 * Puts the user info into the events that follow.
 */
final class UserTask implements Runnable {
    private final UpstreamCore core;
    private final UserInfo userInfo;

    UserTask(UpstreamCore core, UserInfo userInfo) {
        this.core = core;
        this.userInfo = userInfo;
    }

    @Override
    public void run() {
        core.user = userInfo.json;
    }
}
