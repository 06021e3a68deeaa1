/*
 * Defines a two-call Binder interface for submitting filter requests to a service and cancelling
 * them by number. Stub runs on the receiving side: onTransact checks the interface token, unpacks
 * the arguments and calls the abstract enqueue or cancel. Proxy runs on the calling side, packing
 * the same arguments in the same order and sending them through transact. asInterface chooses
 * between the two, so callers only see ClientToService.
 */
package pelravel.realhdrcamera.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ClientToService extends IInterface
{

	public static abstract class Stub extends Binder implements ClientToService
	{

		public Stub()
		{
			attachInterface(this, "pelravel.realhdrcamera.service.ClientToService");
		}

		/**
		 * A null binder gives null, and a binder from this process yields the Stub itself, so
		 * calls skip parceling. Any other binder is wrapped in a Proxy.
		 */
		public static ClientToService asInterface(IBinder iBinder)
		{
			if (iBinder == null)
				return null;
			IInterface iInterface = iBinder.queryLocalInterface("pelravel.realhdrcamera.service.ClientToService");
			if (iInterface != null && (iInterface instanceof ClientToService))
				return (ClientToService) iInterface;
			return new Proxy(iBinder);
		}

		public IBinder asBinder()
		{
			return this;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException
		{
			switch (code)
			{
				case INTERFACE_TRANSACTION:
					reply.writeString("pelravel.realhdrcamera.service.ClientToService");
					return true;

				case TRANSACTION_enqueue:
					data.enforceInterface("pelravel.realhdrcamera.service.ClientToService");
					int result;
					FilterRequest request;
					
					// A leading 1 means a FilterRequest follows and 0 means null, matching what
					// Proxy.enqueue writes.
					if (0 != data.readInt()) request = FilterRequest.CREATOR.createFromParcel(data);
					else request = null;
					
					ResultCallback callback = ResultCallback.Stub.asInterface(data.readStrongBinder());
					result = this.enqueue(request, callback);
					// Writing no exception before the int lets Proxy's readException pass, so it
					// can then read the result.
					reply.writeNoException();
					reply.writeInt(result);
					return true;
					
				case TRANSACTION_cancel:
					data.enforceInterface("pelravel.realhdrcamera.service.ClientToService");
					this.cancel(data.readInt());

					reply.writeNoException(); return true;
			}

			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Both sides must agree on these codes, and a new method would take the next offset.
		 */
		static final int TRANSACTION_enqueue 	= (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_cancel 	= (IBinder.FIRST_CALL_TRANSACTION + 1);

		private static class Proxy implements ClientToService
		{
			private IBinder remote;

			Proxy(IBinder iBinder)
			{
				remote = iBinder;
			}

			public IBinder asBinder()
			{
				return remote;
			}

			public int enqueue(FilterRequest request, ResultCallback callback)
					throws RemoteException
			{
				Parcel data;
				Parcel reply;
				int result;
				data = Parcel.obtain();
				reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken("pelravel.realhdrcamera.service.ClientToService");
					
					if (request != null)
					{
						data.writeInt(1);
						request.writeToParcel(data, 0);
						
					}
					else  data.writeInt(0);
					
					data.writeStrongBinder(callback != null ? callback.asBinder() : null);
					// Flags 0 makes this a blocking call that waits for the reply.
					remote.transact(TRANSACTION_enqueue, data, reply, 0);
					reply.readException();
					result = reply.readInt();
					
				}
				finally
				{
					// Recycling in finally returns both parcels to the pool even when transact or
					// readException throws.
					reply.recycle();
					data.recycle();
				}

				return result;
			}

			public void cancel(int nr) throws RemoteException
			{
				Parcel data;
				Parcel reply;
				data = Parcel.obtain(); reply = Parcel.obtain(); try {
					data.writeInterfaceToken
						("pelravel.realhdrcamera.service.ClientToService");
					
					data.writeInt(nr); remote.transact(TRANSACTION_cancel, data, reply, 0); 
					reply.readException(); 
				}
				finally 
				{ 
					reply.recycle(); 
					data.recycle();
				}
			}
		}
	}

	public int enqueue(FilterRequest request, ResultCallback callback) throws RemoteException;
	public void cancel(int nr) throws RemoteException; 
}
