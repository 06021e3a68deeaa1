package pelravel.realhdrcamera;

/**
 * What a FilterWorker reports to its client, as the export service reports it.
 */
public interface FilterListener
{
    void onStarted(int nr);

    void onFinished();
}
