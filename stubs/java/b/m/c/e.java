// Stand-in: adapter giving leanback's GuidedStepSupportFragment the short names the app's code calls and overrides.
package b.m.c;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionAdapter;

import b.m.h.p;
import b.m.h.q;
import b.m.h.r;

import java.util.ArrayList;
import java.util.List;

public class e extends GuidedStepSupportFragment {
    // the actions last set on this step
    public List<q> b0_2 = new ArrayList<>();
    // the actions' adapter while the view exists, else null
    public r X;
    public p U;
    // written where the app's code inlined super.onPause/onDetach; the real ones are always called
    public boolean D;

    public e() {
        U = (p) getGuidanceStylist();
    }

    public static int s0(FragmentActivity activity, e fragment, int id) {
        return addAsRoot(activity, fragment, id);
    }

    // ---- guided step

    @Override
    public GuidanceStylist onCreateGuidanceStylist() {
        return new p();
    }

    @Override
    public int onProvideTheme() {
        return D0();
    }

    public int D0() {
        return super.onProvideTheme();
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        return z0(savedInstanceState);
    }

    public p.a_2 z0(Bundle savedInstanceState) {
        return new p.a_2("", "", "", null);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        List<q> list = (List<q>) (List<?>) actions;
        w0(list, savedInstanceState);
        for (q action : list) {
            action.apply();
        }
    }

    public void w0(List<q> actions, Bundle savedInstanceState) {
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setActions(List<GuidedAction> actions) {
        b0_2 = (List<q>) (List<?>) actions;
        for (q action : b0_2) {
            action.apply();
        }
        super.setActions(actions);
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        A0((q) action);
    }

    public void A0(q action) {
    }

    @Override
    public boolean onSubGuidedActionClicked(GuidedAction action) {
        return E0((q) action);
    }

    public boolean E0(q action) {
        return super.onSubGuidedActionClicked(action);
    }

    // Shows the current fields of the action at this position.
    public void v0(int position) {
        b0_2.get(position).apply();
        notifyActionChanged(position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        X = new r((GuidedActionAdapter) getGuidedActionsStylist().getActionsGridView().getAdapter());
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        X = null;
    }

    // ---- fragment: each hook runs after the real callback's own work

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        z(context);
    }

    public void z(Context context) {
    }

    @Override
    public void onResume() {
        super.onResume();
        R();
    }

    public void R() {
    }

    @Override
    public void onPause() {
        super.onPause();
        N();
    }

    public void N() {
    }

    @Override
    public void onDetach() {
        super.onDetach();
        H();
    }

    public void H() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        x(requestCode, resultCode, data);
    }

    public void x(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Q(requestCode, permissions, grantResults);
    }

    public void Q(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void q0(Intent intent) {
        startActivity(intent);
    }

    public void r0(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    public final Resources o() {
        return getResources();
    }

    public final FragmentActivity d() {
        return getActivity();
    }
}
