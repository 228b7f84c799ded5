/*
 * Stand-in for the outside AIDL interface IRemoteService of the game centre app, written from the
 * project's callers, in the form that the aidl tool gives "interface IRemoteService { String request(String req); }".
 */
package com.nearme.gamecenter.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteService extends IInterface {

	String request(String req) throws RemoteException;

	abstract class Stub extends Binder implements IRemoteService {
		private static final String DESCRIPTOR = "com.nearme.gamecenter.aidl.IRemoteService";
		static final int TRANSACTION_request = IBinder.FIRST_CALL_TRANSACTION;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IRemoteService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			return local instanceof IRemoteService ? (IRemoteService) local : new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			if (code != TRANSACTION_request) {
				return super.onTransact(code, data, reply, flags);
			}
			data.enforceInterface(DESCRIPTOR);
			String result = request(data.readString());
			reply.writeNoException();
			reply.writeString(result);
			return true;
		}

		private static class Proxy implements IRemoteService {
			private final IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public String request(String req) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(req);
					mRemote.transact(TRANSACTION_request, data, reply, 0);
					reply.readException();
					return reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
