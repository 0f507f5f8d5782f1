/*
 * Lets the user write a bus suggestion with a title and body and send it to the current region's
 * server. The server address and region code are read once at start, and the title bar's 完成 button
 * runs doCommit. A reply that carries the same title returns the created proposal to the caller
 * under "proposal" and closes the screen.
 */
package com.bellano.library.activity.bus;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.bellano.library.R;
import com.bellano.library.activity.WBBaseAct;
import com.bellano.library.api.ApiParam;
import com.bellano.library.api.WBApi;
import com.bellano.library.model.bus.MoBusProposal;
import com.bellano.library.model.user.MoRegion;
import com.bellano.library.utility.NetDef;

/**
 * 公交建议修改界面
 */
public class WBBusProposalEditAct extends WBBusBaseLyAct {

    /**
     * Taken from the current region in initModelData; doCommit sends nothing while this is null or
     * mRegionCode is 0.
     */
    private String                mServer;
    private int                   mRegionCode;
    private EditText              mTitleEt;
    private EditText              mContentEt;

    @Override
    protected void initModelData() {
        super.initModelData();
        MoRegion region = mUtils.getRegionManager().getCurrentRegion();
        mServer = region.getServerAddress();
        mRegionCode = region.getRegionCode();
    }

    @Override
    protected void initTitle() {
        super.initTitle();
        setWBTitle("建议");
        mRightBtn.setText("完成");
        mRightBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                doCommit();

            }
        });
    }

    @Override
    protected void initView() {
        super.initView();
        // The two-argument inflate attaches the form to mBodyLy, so the EditTexts below can be
        // found through the activity.
        LayoutInflater.from(this)
                      .inflate(R.layout.wb_bus_proposal_edit, mBodyLy);
        mTitleEt = (EditText)findViewById(R.id.bus_proposal_title);
        mContentEt = (EditText)findViewById(R.id.bus_proposal_content);

    }

    private void doCommit() {

        // Both fields are trimmed first, so input made only of spaces is rejected the same way as
        // empty input.
        final String title = mTitleEt.getText().toString().trim();
        String content = mContentEt.getText().toString().trim();

        if (title == null || title.length() < 1) {

            mUtils.showShort("请输入建议标题");
            return;
        }
        if (content == null || content.length() < 1) {

            mUtils.showShort("请输入建议内容");
            return;
        }

        // When region data is missing, the method returns with no request and no message.
        if (mServer != null && mRegionCode != 0) {

            String url = NetDef.getServerUrl(mServer,
                                             NetDef.BUS_PROPOSAL_CREATE);

            MoBusProposal proposal = new MoBusProposal();
            // The proponent is the logged-in user's id.
            proposal.setProponent(mUtils.getUserManager()
                                        .getLoginUserData()
                                        .getId());
            proposal.setArea(mRegionCode);
            proposal.setTitle(title);
            proposal.setContent(content);
            ApiParam param = WBApi.getPar(new WBBaseAct.BaseServerMsgHandler() {
                @Override
                public void handleMessage(Object modelObj) {
                    super.handleMessage(modelObj);
                    if (modelObj instanceof MoBusProposal) {

                        MoBusProposal proposal = (MoBusProposal)modelObj;
                        // The reply is accepted only if its title equals the submitted one;
                        // otherwise the screen stays open with no message.
                        if (proposal.getTitle().equals(title)) {

                            Intent data = new Intent();
                            data.putExtra("proposal", proposal);
                            setResult(RESULT_OK, data);
                            finish();
                        }
                    }
                }
            },
                                          url,
                                          WBApi.REST,
                                          MoBusProposal.class,
                                          proposal);
            reqNetData(param);
        }
    }
}
