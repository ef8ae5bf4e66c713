/*
 * Interface with no methods, so implementing it obliges nothing.
 */
package cw.cex.integrate;

public interface IBusiness {
}
