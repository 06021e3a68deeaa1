package pelravel.realhdrcamera.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import pelravel.realhdrcamera.FilterListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Hands one FilterRequest to RHDRApplyAndSaveIPFilters. The service is started as well as bound,
 * because it stops itself only once every request is done; the binding ends when the request is
 * finished or the caller cancels.
 */
public class FilterWorker implements ServiceConnection
{
	private final Context context;
	private final FilterRequest request;
	private volatile FilterListener client;
	private ClientToService service = null;
	private int nr = -1;
	private final AtomicBoolean bound = new AtomicBoolean(false);
	private boolean cancelled = false;

	private final ResultCallback.Stub callback = new ResultCallback.Stub()
	{
		public void onStarted(int nr)
		{
			FilterListener listener = client;
			if (listener != null) listener.onStarted(nr);
		}

		public void onFinished()
		{
			FilterListener listener = client;
			if (listener != null) listener.onFinished();
			unbind();
		}
	};

	/**
	 * bindFlags are added to Context.BIND_AUTO_CREATE.
	 */
	public FilterWorker(Context context, FilterListener client, int bindFlags, FilterRequest request)
	{
		this.context = context;
		this.client = client;
		this.request = request;

		Intent intent = new Intent(context, RHDRApplyAndSaveIPFilters.class);
		context.startService(intent);
		bound.set(context.bindService(intent, this, Context.BIND_AUTO_CREATE | bindFlags));
	}

	@Override
	public synchronized void onServiceConnected(ComponentName name, IBinder binder)
	{
		service = ClientToService.Stub.asInterface(binder);
		try
		{
			// A request cancelled before the connection still runs, with no one to report to
			nr = service.enqueue(request, cancelled ? null : callback);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
		if (cancelled) unbind();
	}

	@Override
	public synchronized void onServiceDisconnected(ComponentName name)
	{
		service = null;
	}

	/**
	 * The caller stops listening; the request itself still runs to the end.
	 */
	public void cancel()
	{
		ClientToService connected;
		synchronized (this)
		{
			client = null;
			cancelled = true;
			connected = service;
		}
		if (connected == null) return;
		try
		{
			connected.cancel(nr);
		}
		catch (RemoteException e)
		{
			e.printStackTrace();
		}
		unbind();
	}

	// Not synchronized: the service calls onFinished while it holds its own locks
	private void unbind()
	{
		if (bound.getAndSet(false)) context.unbindService(this);
	}
}
