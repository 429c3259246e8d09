// Stand-in for Realm's io.realm.RealmConfiguration. The stand-in store lives in memory and has no
// schema versions, so there is never a migration to skip.
package io.realm;

public class RealmConfiguration {

    private RealmConfiguration() {
    }

    public static class Builder {

        public Builder() {
        }

        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration();
        }
    }
}
