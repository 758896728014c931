/*
 * Callback through which NowPosition hands each obtained Position to its receiver.
 */
package ec.com.ubicar.ubicargo.geo.model;

public interface PositionInterface {
    void  onNowLocationUpdate(Position position);
}
