/*
 * Map-service providers by their stored key; DEFAULT is the provider used when none is configured.
 */
package kd.bos.map;

public enum MapServiceEnum {
    DEFAULT("amap");

    private final String mapKey;

    MapServiceEnum(String mapKey) {
        this.mapKey = mapKey;
    }

    public String getMapKey() {
        return mapKey;
    }
}
