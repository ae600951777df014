// Stands in for the WheelView library's adapter interface (contrarywind's WheelAdapter, called
// wheel.Wheel here; not served by any registry): the items a WheelView shows.
package wheel;

public interface Wheel<T> {

    int getSize();

    T getItem(int position);
}
