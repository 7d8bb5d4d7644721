/*
 * Coroutine body that turns a remembered connection into a newly saved profile and then connects
 * with it. It fills in defaults for the title and alias, stores the profile, refreshes the profile
 * list, shows a short confirmation and connects. The Ref holders are read when the job runs, so
 * values placed in them after creation are picked up.
 */
package app.remote;

import android.widget.Toast;

import com.brivaza.app.ConnectionProfile;
import com.brivaza.app.MainActivity;
import com.brivaza.app.R;
import java.util.UUID;

import kotlin.ResultKt;
import kotlin.collections.ArraysKt;
import kotlin.random.Random;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;

public final class ConnectionSaveJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final String alias;
    public final MainActivity activity;
    public final Ref.ObjectRef portRef;
    public final String token;
    public final String label;
    public final String address;
    public final Ref.ObjectRef titleRef;
    public final Ref.ObjectRef sharedRef;

    public ConnectionSaveJob(String address, Ref.ObjectRef titleRef, MainActivity mainActivity, String str, String aliasArg, String token, Ref.ObjectRef portRef, Ref.ObjectRef sharedRef, Continuation continuation) {
        super(2, continuation);
        this.address = address;
        this.titleRef = titleRef;
        this.activity = mainActivity;
        this.label = str;
        this.alias = aliasArg;
        this.token = token;
        this.portRef = portRef;
        this.sharedRef = sharedRef;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        Ref.ObjectRef portHolder = this.portRef;
        Ref.ObjectRef sharedHolder = this.sharedRef;
        return new ConnectionSaveJob(this.address, this.titleRef, this.activity, this.label, this.alias, this.token, portHolder, sharedHolder, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object callerContinuation) {
        return ((ConnectionSaveJob) create((CoroutineScope) obj, (Continuation) callerContinuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        String removePrefix = StringsKt.removePrefix(StringsKt.removePrefix(this.address, "https://"), "http://");
        Ref.ObjectRef titleRef = this.titleRef;
        String str = (String) titleRef.element;
        MainActivity mainActivity = this.activity;
        if (str == null) {
            String string = mainActivity.getString(R.string.remote_remember_token_title, new Object[]{removePrefix});
            Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            str = string;
        }
        String labelValue = this.label;
        // label must be non-null here, and a null throws before anything is saved.
        Intrinsics.checkNotNull(labelValue);
        String aliasValue = this.alias;
        // A fresh random UUID is made on every run, so running the job twice stores two profiles.
        // A null alias falls back to the full address with its scheme. The colour is a random
        // entry from the profile shade array. The resolved title fills the second slot, while
        // titleRef.element, which may still be null, is passed separately.
        ConnectionProfile cp = new ConnectionProfile(UUID.randomUUID().toString(), str, this.address, labelValue, aliasValue == null ? this.address : aliasValue, this.token, "auto", null, true, 0L, ArraysKt.random(ConnectionProfile.BRIVAZA_BLUE_SHADES, Random.Default), (String) this.portRef.element, (String) this.sharedRef.element, (String) titleRef.element, null);
        // Saving and refreshing come before connectProfile, so the new profile is already listed
        // when the connection starts.
        mainActivity.getProfileManager().upsertProfile(cp);
        mainActivity.refreshProfiles(true);
        Toast.makeText(mainActivity, mainActivity.getString(R.string.profile_saved), 0).show();
        RemoteHostUi.connectProfile(mainActivity, cp);
        return Unit.INSTANCE;
    }
}
