/*
 * Empty abstract base that GraphFilterBridgeLib extends; it declares no members.
 */
package intel.poc;

public abstract class GraphFilterLib {
}
