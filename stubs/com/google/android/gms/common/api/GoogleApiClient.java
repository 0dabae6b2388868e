// Stand-in for Google Play services' client: it keeps what it is built with and never connects,
// since the sign-in service is not rebuilt here.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final List<Scope> scopes;
    private boolean connected = false;

    GoogleApiClient(Context context, List<Scope> scopes) {
        this.context = context;
        this.scopes = scopes;
    }

    public Context getContext() {
        return context;
    }

    public boolean isConnected() {
        return connected;
    }

    public void disconnect() {
        connected = false;
    }

    public static final class Builder {
        private final Context context;
        private final List<Scope> scopes = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * These callbacks are dropped and never called, unlike Play services, which registers
         * them.
         */
        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /**
         * The API and its options are ignored; Play services would register them with the client.
         */
        public <O extends Api.ApiOptions.HasOptions> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public Builder addScope(Scope scope) {
            scopes.add(scope);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, scopes);
        }
    }
}
