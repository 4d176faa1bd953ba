/*
 * Lets an IconAdapter's full data-set refresh be posted as a Runnable, for example to a Handler.
 */
package mobile9.adapter;

public class NotifyDataRunnable implements Runnable {

    public final IconAdapter adapter;

    public NotifyDataRunnable(IconAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void run() {
        adapter.notifyDataSetChanged();
    }
}
