/*
 * Shows a radio choice of command and a send button. A click builds a Command for the argument's
 * device id, waits for the shared service and posts the command to api/commands/send. Success
 * shows command_sent and closes the dialog. An error status or a failed call is toasted by
 * WebServiceCallback and leaves the dialog open for another try.
 */
package com.privalio.gpstracking;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.privalio.gpstracking.Model.Command;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * A dialog that sends "engineStop" or "engineResume" to the device given by the argument
 * "deviceID", and tells the user whether the server took it.
 */
public class SendDeviceCommand extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.send_device_command, container, false);
        getDialog().setTitle(R.string.send_command);

        // Parsed once, when the view is built. A missing or non-numeric argument throws here, and
        // no view is created.
        final long deviceId = Long.parseLong(getArguments().getString("deviceID"));
        final RadioGroup commandType = v.findViewById(R.id.command_type);

        v.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taken at click time. The application context serves both the service lookup and
                // the toasts, so both keep working after the dialog is gone.
                final Context context = getActivity().getApplicationContext();
                // Any checked button other than engine_stop, including none checked, sends
                // engineResume.
                String type = commandType.getCheckedRadioButtonId() == R.id.engine_stop ? "engineStop" : "engineResume";
                final Command command = new Command(deviceId, type);
                ((MainApplication) context).getServiceAsync(new MainApplication.GetServiceCallback() {
                    @Override
                    public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                        service.sendCommand(command).enqueue(new WebServiceCallback<Command>(context) {
                            @Override
                            public void onSuccess(Response<Command> response) {
                                Toast.makeText(context, R.string.command_sent, Toast.LENGTH_SHORT).show();
                                // The dialog is dismissed only here, on success.
                                dismiss();
                            }
                        });
                    }

                    @Override
                    public boolean onFailure() {
                        // False leaves the sign-in failure to MainApplication's toast; the dialog
                        // stays open.
                        return false;
                    }
                });
            }
        });
        return v;
    }
}
