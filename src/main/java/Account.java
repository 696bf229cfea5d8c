/**
 * Account: a contact as the program keeps it. name is the name shown, number the phone
 * number, network the social network (0 for a plain number) and token the network's id of
 * the contact. Two accounts are the same contact when their names are equal.
 */
public class Account {

    private int network;
    private String name = "";
    private String number = "";
    private String token = "";

    public Account() {
    }

    public Account(String name, String number) {
        this.name = name;
        this.number = number;
    }

    public int getNetwork() {
        return network;
    }

    public void setNetwork(int network) {
        this.network = network;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /** The texts that show this account: its name, then its number. */
    public String[] getLabels() {
        return new String[] { name, number };
    }

    public boolean equals(Object o) {
        if (!(o instanceof Account)) return false;
        String other = ((Account) o).name;
        return name == null ? other == null : name.equals(other);
    }

    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }
}
