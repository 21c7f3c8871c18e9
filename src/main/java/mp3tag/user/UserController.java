package mp3tag.user;

import java.util.Optional;

/**
 * Holds the signed-in user
 */
public class UserController {
    private static final UserController instance = new UserController();

    public static UserController getInstance() {
        return instance;
    }

    /**
     * Signing in is not part of this program, so there is never a user
     */
    public Optional<UserData> getUserData() {
        return Optional.empty();
    }
}
