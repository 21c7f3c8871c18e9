package mp3tag.user;

/**
 * The signed-in user
 */
public class UserData {
    private final int id;

    private UserData(int id) {
        this.id = id;
    }

    /**
     * Stands for no signed-in user
     */
    public static UserData EmptyUser() {
        return new UserData(0);
    }

    public int getId() {
        return id;
    }
}
