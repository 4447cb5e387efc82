package cloud;

/** A KMI cloud account: its name and the key of its shared map page. */
public final class AccountEntry {
    public final String name;
    public final String key;

    public AccountEntry(String name, String key) {
        this.name = name;
        this.key = key;
    }
}
