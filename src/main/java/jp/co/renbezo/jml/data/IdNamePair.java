/*
 * Package-private immutable pair of a numeric ID and a name. Both values are stored exactly as
 * given, including a null name.
 */
package jp.co.renbezo.jml.data;

class IdNamePair {

    private final long id;
    private final String name;

    public IdNamePair(final long id, final String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

}
