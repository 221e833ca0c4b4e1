/*
 * Creates or reuses an Android O+ notification channel for a base channel ID, and adds a numeric
 * suffix to the ID when the wanted sound or light color differs from the existing channel. Callers
 * set the fields through the builder's setters, then build() finds the first existing channel
 * whose ID starts with the base ID and deletes it. It then either recreates that channel under the
 * same ID with its old settings or creates a new one under the next numbered ID. createChannel
 * applies the sound, vibration and light rules and registers the result with the
 * NotificationManager.
 */
package com.lorredex.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RequiresApi(api = Build.VERSION_CODES.O)
public final class NotificationChannelBuilder {

    private String channelId;
    private String sound;
    /**
     * -1 means no lights: createChannel enables lights only for other values, and build() maps an
     * existing channel with lights off to -1 before comparing.
     */
    private int lightColor = -1;
    private int importance = NotificationManager.IMPORTANCE_HIGH;
    private String channelName;
    private String lastChannelId;
    private Context context;

    public final String getLastChannelId() {
        return lastChannelId;
    }

    public final NotificationChannelBuilder setLastChannelId(String lastChannelId) {
        this.lastChannelId = lastChannelId;
        return this;
    }

    public final Context getContext() {
        return context;
    }

    public final NotificationChannelBuilder setContext(Context context) {
        this.context = context;
        return this;
    }

    public final String getChannelId() {
        return channelId;
    }

    public final NotificationChannelBuilder setChannelId(String channelId) {
        this.channelId = channelId;
        return this;
    }

    public final String getSound() {
        return sound;
    }

    public final NotificationChannelBuilder setSound(String sound) {
        this.sound = sound;
        return this;
    }

    public final int getLightColor() {
        return lightColor;
    }

    public final NotificationChannelBuilder setLightColor(int lightColor) {
        this.lightColor = lightColor;
        return this;
    }

    public final int getImportance() {
        return importance;
    }

    public final NotificationChannelBuilder setImportance(int importance) {
        this.importance = importance;
        return this;
    }

    public final String getChannelName() {
        return channelName;
    }

    public final NotificationChannelBuilder setChannelName(String channelName) {
        this.channelName = channelName;
        return this;
    }

    private NotificationChannelBuilder() {
    }

    public NotificationChannelBuilder(String channelId, Context context) {
        this.context = context;
        this.channelId = channelId;
    }

    /**
     * Requires context and channelId; the path that creates a new channel also needs a non-empty
     * channel name.
     */
    @Nullable
    public final NotificationChannel build() {

        Uri defaultSoundUri;

        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        List<NotificationChannel> channels = notificationManager.getNotificationChannels();

        // let's try to find the channel
        String baseChannelId = getChannelId();

        String nextChannelId = null;

        for (NotificationChannel channel : channels) {
            String currentChannelId = channel.getId();
            if (currentChannelId.startsWith(baseChannelId)) {
                setLastChannelId(currentChannelId);
                Matcher matcher = Pattern.compile("\\d+").matcher(currentChannelId.substring(baseChannelId.length()));
                // The version is the first digit run after the base ID plus one: an existing
                // "push3" gives suffix "3" and next ID "push4", while an existing "push" has no
                // digits, so it gives 0 + 1 and "push1".
                long newChannelVersion = (matcher.find() ? Long.parseLong(matcher.group()) : 0L) + 1L;
                nextChannelId = baseChannelId + newChannelVersion; //with number
                break;
            }
        }
        // With no matching channel both IDs are the bare base ID, so the first channel created
        // carries no number.
        if (nextChannelId == null) {
            setLastChannelId(baseChannelId);
            nextChannelId = baseChannelId; //with out number
        }

        // Uses the same prefix test as the loop above, so it returns the channel whose ID became
        // lastChannelId, or null when none matched.
        NotificationChannel lastChannel = findChannelByIdPrefix(getChannelId(), channels);

        //Remove last channel
        notificationManager.deleteNotificationChannel(getLastChannelId());

        // By now the old channel is already deleted; recreating a deleted ID on Android restores
        // that channel with its earlier settings.
        if (lastChannel != null) {
            // Sounds are compared by file name only: a channel sound ending in "/raw/ding" matches
            // setSound("ding"), and with no configured sound the old one must share the default
            // notification sound's file name.
            Uri lastSoundUri = lastChannel.getSound();
            //get default sound
            defaultSoundUri = getDefaultSoundUri();

            // keep the old channel only when both its sound and its light color are unchanged
            if (getSound() != null && getSound().contentEquals(getFileNameFromUri(lastSoundUri)) ||
                    getSound() == null && getFileNameFromUri(lastSoundUri).contentEquals(getFileNameFromUri(defaultSoundUri))) {

                // A channel with lights off compares as -1, so it matches a builder whose light
                // color was never set.
                int lastLightColor = lastChannel.shouldShowLights() ? lastChannel.getLightColor() : -1;

                if (getLightColor() == lastLightColor) {
                    AdpLog.d(AdpLog.TAG, "Update channel with the old channelId = " + getLastChannelId());
                    // The old name, importance and vibration are carried over, and the builder's
                    // own values are ignored here; a soundless old channel passes "null", which
                    // createChannel turns back into silence.
                    return createChannel(getLastChannelId(), lastChannel.getName().toString(), lastChannel.getImportance(),
                            getFileNameFromUri(lastSoundUri), lastChannel.getVibrationPattern(), lastLightColor);
                }
            }
        }

        //create A New Channel!
        AdpLog.d(AdpLog.TAG, "Create new channel with the channelId = " + nextChannelId);
        // New channels get a null vibration pattern, so vibration is left at the platform default.
        return createChannel(nextChannelId, getChannelName(), getImportance(), getSound(), null, getLightColor());

    }

    private Uri getDefaultSoundUri() {
        return RingtoneManager.getActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_NOTIFICATION);
    }

    @Nullable
    private NotificationChannel createChannel(String channelId, String name, int importance, String soundName,
                                              long[] vibrationPattern, int lightColor) {
        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The first character of the name is upper-cased; an empty name makes substring throw
            // and a null name throws a NullPointerException.
            NotificationChannel channel = new NotificationChannel(channelId, name.substring(0, 1).toUpperCase() + name.substring(1), importance);

            // Uses the user's default notification sound unless soundName names an existing raw
            // resource of this app.
            Uri soundUri = getDefaultSoundUri();

            //create audio attributes instance
            AudioAttributes audioAttributes = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AudioAttributes.Builder builder = new AudioAttributes.Builder();
                builder.setUsage(AudioAttributes.USAGE_NOTIFICATION);
                builder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);
                audioAttributes = builder.build();
            }

            if ((soundName != null && ResourceUtils.isResourceFileExists(soundName, "raw", context))) {
                soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + soundName);
            }

            if (audioAttributes != null) {
                // The literal names "null" and "nil" switch the channel's sound off instead of
                // using the default.
                if (soundName != null && (soundName.contentEquals("null") || soundName.contentEquals("nil"))) {
                    channel.setSound(null, null);
                } else {
                    channel.setSound(soundUri, audioAttributes);
                }
            }
            if (vibrationPattern != null) {
                channel.enableVibration(true);

                channel.setVibrationPattern(vibrationPattern);
            }

            if (lightColor != -1) {
                channel.enableLights(true);
                channel.setLightColor(lightColor);
            }

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
            return channel;
        } else {
            AdpLog.d("AdpPushLibrary", "Couldn't create notification channel, because is require api level 26");
            return null;
        }
    }

    /**
     * Finds the first NotificationChannel whose ID starts with the given channel ID.
     *
     * @param channelId the channel ID prefix
     * @param channels  list of all current channels
     * @return the NotificationChannel object or null if not found
     */
    @Nullable
    private static NotificationChannel findChannelByIdPrefix(
            @NonNull String channelId,
            @NonNull List<NotificationChannel> channels) {

        for (NotificationChannel channel : channels) {

            if (channel.getId().startsWith(channelId)) {
                return channel;
            }
        }

        return null;
    }

    /**
     * @param uri the Uri to be converted
     * @return the last path segment of the URI string
     */
    @NonNull
    private static String getFileNameFromUri(Uri uri) {
        // String.valueOf turns a null Uri into "null", so this never returns null; for a Uri it
        // yields the text after the last slash.
        return new File(String.valueOf(uri)).getName();
    }
}
