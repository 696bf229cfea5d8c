/**
 * Account: a contact as the program keeps it. login is the name shown, password the phone
 * number, network the social network (0 for a plain number) and token the network's id of
 * the contact. Two accounts are the same contact when their logins are equal.
 */
public class Account {

    private int network;
    private String login = "";
    private String password = "";
    private String token = "";

    public Account() {
    }

    public Account(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public int getNetwork() {
        return network;
    }

    public void setNetwork(int network) {
        this.network = network;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /** The texts that show this account: its name, then its number. */
    public String[] getLabels() {
        return new String[] { login, password };
    }

    public boolean equals(Object o) {
        if (!(o instanceof Account)) return false;
        String other = ((Account) o).login;
        return login == null ? other == null : login.equals(other);
    }

    public int hashCode() {
        return login == null ? 0 : login.hashCode();
    }
}
