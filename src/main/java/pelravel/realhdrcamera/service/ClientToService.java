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
					FilterRequest _arg0;
					
					if (0 != data.readInt()) _arg0 = (FilterRequest) FilterRequest.CREATOR.createFromParcel(data);
					else _arg0 = null;
					
					ResultCallback _arg1;
					_arg1 = ResultCallback.Stub.asInterface(data.readStrongBinder());
					result = this.enqueue(_arg0, _arg1);
					reply.writeNoException();
					reply.writeInt(result);
					return true;
					
					case TRANSACTION_cancel: data.enforceInterface
					("pelravel.realhdrcamera.service.ClientToService");
					int _arg01 = data.readInt();
					this.cancel(_arg01);

					reply.writeNoException(); return true;
			}

			return super.onTransact(code, data, reply, flags);
		}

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

			public int enqueue(FilterRequest arg0, ResultCallback arg1)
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
					
					if (arg0 != null)
					{
						data.writeInt(1);
						arg0.writeToParcel(data, 0);
						
					}
					else  data.writeInt(0);
					
					data.writeStrongBinder(arg1 != null ? arg1.asBinder() : null);
					remote.transact(TRANSACTION_enqueue, data, reply, 0);
					reply.readException();
					result = reply.readInt();
					
				}
				finally
				{
					reply.recycle();
					data.recycle();
				}

				return result;
			}

			public void cancel(int arg0) throws RemoteException
			{
				Parcel data;
				Parcel reply;
				data = Parcel.obtain(); reply = Parcel.obtain(); try {
					data.writeInterfaceToken
						("pelravel.realhdrcamera.service.ClientToService");
					
					data.writeInt(arg0); remote.transact(TRANSACTION_cancel, data, reply, 0); 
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

	public int enqueue(FilterRequest arg0, ResultCallback arg1) throws RemoteException;
	public void cancel(int arg0) throws RemoteException; 
}
