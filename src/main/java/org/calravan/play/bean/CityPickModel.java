/*
 * Holds one province name with its list of cities, each city being an adcode and a name. No method
 * checks or transforms values, and getCity returns the stored list itself, which is null until
 * setCity is called.
 */
package org.calravan.play.bean;

import java.util.List;

public class CityPickModel {
    private List<City> city;
    private String prov;

    /**
     * City is an inner class, not a static one, so creating an instance with new needs an
     * enclosing CityPickModel object.
     */
    public class City {
        private String adcode;
        private String name;

        public City() {
        }

        public String getAdcode() {
            return this.adcode;
        }

        public String getName() {
            return this.name;
        }

        public void setAdcode(String adcode) {
            this.adcode = adcode;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    public List<City> getCity() {
        return this.city;
    }

    public String getProv() {
        return this.prov;
    }

    public void setCity(List<City> city) {
        this.city = city;
    }

    public void setProv(String prov) {
        this.prov = prov;
    }
}
