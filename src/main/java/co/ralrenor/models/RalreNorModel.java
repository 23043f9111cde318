package co.ralrenor.models;

/**
 * An abstract class representing Model information parsed from the RalreNor API.
 *
 * NOTE: DEVELOPERS SHOULD NOT IMPLEMENT THIS CLASS OR EXTEND FROM IT.
 */
public abstract class RalreNorModel {

    public RalreNorModel() {

    }

    /**
     * Each subclass returns its own ClassType constant here.
     */
    @ClassType
    public abstract int getClassId();
}
