/*
 * A plain data holder that PresetStore fills from its table and saves back to it.
 */
package unnamed;

/**
 * A named set of the five band levels, each -15..15.
 */
public class Preset {
    /**
     * PresetStore uses the name as the key for update and delete, so it must be unique.
     */
    private String name;
    /**
     * band0 to band4 match the columns of the same names in PresetStore, in order.
     */
    private int band0;
    private int band1;
    private int band2;
    private int band3;
    private int band4;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getBand0() {
        return band0;
    }

    public void setBand0(int band0) {
        this.band0 = band0;
    }

    public int getBand1() {
        return band1;
    }

    public void setBand1(int band1) {
        this.band1 = band1;
    }

    public int getBand2() {
        return band2;
    }

    public void setBand2(int band2) {
        this.band2 = band2;
    }

    public int getBand3() {
        return band3;
    }

    public void setBand3(int band3) {
        this.band3 = band3;
    }

    public int getBand4() {
        return band4;
    }

    public void setBand4(int band4) {
        this.band4 = band4;
    }
}
