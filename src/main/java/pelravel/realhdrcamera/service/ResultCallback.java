/*
 * Binder interface through which the export service reports back to a client: onStarted with a
 * request number, then onFinished. Stub is the receiving side, unpacking each transaction and
 * calling the client's implementation, while Proxy packs the same calls into Parcels for a remote
 * binder. Both sides must use the same descriptor string and transaction codes.
 */
package pelravel.realhdrcamera.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ResultCallback extends IInterface
{

	public static abstract class Stub extends Binder implements ResultCallback
	{

		public Stub()
		{
			attachInterface(this, "pelravel.realhdrcamera.service.ResultCallback");
		}

		public static ResultCallback asInterface(IBinder iBinder)
		{
			if (iBinder == null)
				return null;
			// In the same process this finds the Stub itself, so calls skip parceling; otherwise a
			// Proxy wraps the remote binder.
			IInterface iInterface = iBinder.queryLocalInterface("pelravel.realhdrcamera.service.ResultCallback");
			if (iInterface != null && (iInterface instanceof ResultCallback))
				return (ResultCallback) iInterface;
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
					reply.writeString("pelravel.realhdrcamera.service.ResultCallback");
					return true;

				case TRANSACTION_onStarted:
					// Rejects a parcel whose interface token differs from the one the Proxy writes
					// first.
					data.enforceInterface("pelravel.realhdrcamera.service.ResultCallback");
					this.onStarted(data.readInt());
					reply.writeNoException();
					return true;

				case TRANSACTION_onFinished:
					data.enforceInterface("pelravel.realhdrcamera.service.ResultCallback");
					this.onFinished();
					reply.writeNoException();
					return true;
			}

			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Stub and Proxy must agree on these offsets; a new method takes the next offset.
		 */
		static final int TRANSACTION_onStarted 	= (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_onFinished = (IBinder.FIRST_CALL_TRANSACTION + 1);

		private static class Proxy implements ResultCallback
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

			public void onStarted(int nr) throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken("pelravel.realhdrcamera.service.ResultCallback");
					data.writeInt(nr);
					// Flag 0 makes the call wait for the Stub to return, and readException
					// rethrows any exception the Stub reported.
					remote.transact(TRANSACTION_onStarted, data, reply, 0);
					reply.readException();
				}
				finally
				{
					// Both parcels go back to the pool even when transact throws.
					reply.recycle();
					data.recycle();
				}
			}

			public void onFinished() throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken("pelravel.realhdrcamera.service.ResultCallback");
					remote.transact(TRANSACTION_onFinished, data, reply, 0);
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

	public void onStarted(int nr) throws RemoteException;
	public void onFinished() throws RemoteException;
}
