/*
 * Renders RongIM messages in a multi-type list, choosing one of twelve layouts for each message
 * from its direction, content class and custom domain and subtype. For every row, convert first
 * binds content through MessageRouter.dispatchMessage, whose callbacks fill text, images, audio
 * length and avatars. It then shows the failed-send marker and a time label, and finally wires
 * child click listeners so the host's item child click handler receives taps. The current user's
 * avatar comes from UserSession, and other senders' avatars come asynchronously from
 * RongUserRepository. Messages from non-private conversations fall to layout 0, with no content,
 * status or time bound.
 */
package com.drarivel.chat.im.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarivel.chat.greendao.RongUserBean;
import com.drarivel.chat.greendao.RongUserRepository;
import com.drarivel.chat.im.events.ImageLoader;
import com.drarivel.chat.im.events.ImageSize;
import com.drarivel.chat.im.events.ImageSizer;
import com.drarivel.chat.im.manager.MessageRouter;
import com.drarivel.chat.im.message.GiftMessage;
import com.drarivel.chat.im.message.IMDispatcher;
import com.drarivel.chat.im.message.ImCustomMessage;
import com.drarivel.chat.im.message.MatchMessage;
import com.drarivel.chat.im.message.MessageConst;
import com.drarivel.chat.network.info.UserInfo;
import com.drarivel.chat.network.info.UserSession;
import com.drarivel.chat.module.sayhi.AvatarLoader;
import com.drarivel.chat.utils.DisplayUtils;
import com.drarivel.chat.utils.TimeUtils;
import com.drarivel.video.R;
import com.facebook.drawee.view.SimpleDraweeView;

import com.chad.library.adapter.base.BaseDelegateMultiAdapter;
import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.util.List;

/**
 * 消息适配器
 *
 */
public class ChatMessageAdapter extends BaseDelegateMultiAdapter<Message, BaseViewHolder> {

    /**
     * Built once from the 40 dp avatar size converted to pixels and shared by every row.
     */
    private AvatarLoader avatarLoader;
    /**
     * Used to resolve the string resources for match, call status and missed-call text.
     */
    private Context context;

    public ChatMessageAdapter(List<Message> data, Context context) {
        super(data);
        this.context = context;
        final int avatarSize = DisplayUtils.dpToPx(40);
        avatarLoader = new AvatarLoader(avatarSize, avatarSize);
        setMultiTypeDelegate(new BaseMultiTypeDelegate<Message>() {
            // Maps each message to a view type: sent text 1, received text 2, sent gift 3,
            // received gift 4, match 5, and the video domain 6 when sent and 7 when received. The
            // exception is a received calling-cancel, which uses the missed-call layout 11. Seduce
            // subtypes map to 10, 11, 8 and 9, and plain image and voice messages in either
            // direction map to 8 and 9. Anything else, including a seduce message with an unknown
            // subtype or any non-private conversation, gets 0.
            @Override
            public int getItemType(List<? extends Message> list, int position) {
                Message data = list.get(position);
                int selfMessage = data.getMessageDirection() == Message.MessageDirection.SEND ? 1 : 0;
                MessageContent content = data.getContent();
                if (data.getConversationType() == Conversation.ConversationType.PRIVATE) {
                    if (content instanceof TextMessage) {
                        return selfMessage != 0 ? 1 : 2;
                    } else if (content instanceof ImCustomMessage) {
                        ImCustomMessage customMessage = (ImCustomMessage) content;
                        if (MessageConst.DOMAIN_GIFT.equals(customMessage.getDomain())) {
                            return selfMessage != 0 ? 3 : 4;
                        } else if (MessageConst.DOMAIN_MATCH.equals(customMessage.getDomain())) {
                            return 5;
                        } else if (MessageConst.DOMAIN_VIDEO.equals(customMessage.getDomain())) {
                            int cancelViewType = selfMessage != 0 ? 6 : 7;
                            // Example: a received video-domain message with SUBTYPE_CALLING_CANCEL
                            // has selfMessage 0 and returns 11, while the same subtype sent by
                            // this user returns 6.
                            return (selfMessage == 0 && MessageConst.SUBTYPE_CALLING_CANCEL.equals(customMessage.getSubType())) ? 11 : cancelViewType;

                        } else if (MessageConst.DOMAIN_SEDUCE.equals(customMessage.getDomain())) {
                            if (MessageConst.SUBTYPE_SEDUCE_VIDEO.equals(customMessage.getSubType())) {
                                return 10;
                            } else if (MessageConst.SUBTYPE_SEDUCE_CALL.equals(customMessage.getSubType())) {
                                return 11;
                            } else if (MessageConst.SUBTYPE_SEDUCE_IMG.equals(customMessage.getSubType())) {
                                return 8;
                            } else if (MessageConst.SUBTYPE_SEDUCE_VOICE.equals(customMessage.getSubType())) {
                                return 9;
                            }
                        }
                    } else if (content instanceof ImageMessage) {
                        return 8;
                    } else if (content instanceof VoiceMessage) {
                        return 9;
                    }
                }
                // Also reached by a private custom message whose domain matches none of the four
                // checked, which then shows the generic other-message layout.
                return 0;
            }
        });

        // Every value getItemType can return, 0 through 11, is registered here, so a new type
        // returned above must be added here as well to have a layout.
        BaseMultiTypeDelegate<Message> multipleItemRV = getMultiTypeDelegate();
        multipleItemRV.addItemType(0, R.layout.item_other_view);
        multipleItemRV.addItemType(1, R.layout.item_text_send);
        multipleItemRV.addItemType(2, R.layout.item_text_receive);
        multipleItemRV.addItemType(3, R.layout.item_gift_send);
        multipleItemRV.addItemType(4, R.layout.item_gift_receive);
        multipleItemRV.addItemType(5, R.layout.item_match_view);
        multipleItemRV.addItemType(7, R.layout.item_video_status_receive);
        multipleItemRV.addItemType(6, R.layout.item_video_status_send);
        multipleItemRV.addItemType(8, R.layout.item_image_receive);
        multipleItemRV.addItemType(9, R.layout.item_audio_receive);
        multipleItemRV.addItemType(10, R.layout.item_video_receive);
        multipleItemRV.addItemType(11, R.layout.item_video_missed);

    }

    /**
     * For the current user's messages, sets a placeholder and loads the UserSession avatar, unless
     * it ends with "meet/avatar/tou.png"; in that case, or with no current user, the placeholder
     * stays. For anyone else, asks RongUserRepository for the sender and loads its icon when the
     * lookup succeeds, leaving the view unchanged on error.
     */
    private void loadAvatar(final BaseViewHolder helper, final String senderId, boolean selfMessage) {
        final SimpleDraweeView avatar = helper.getView(R.id.chat_item_header);
        if (selfMessage) {
            avatar.getHierarchy().setPlaceholderImage(R.drawable.meet_default_header_icon_male);
            UserInfo cuser = UserSession.getCurrentUser();
            if (cuser != null) {
                String uimage = cuser.getAvatar();
                if (!uimage.endsWith("meet/avatar/tou.png")) {
                    avatarLoader.load(avatar, uimage);
                }
            }
        } else {
            //请求后端接口获取头像
            RongUserRepository.loadRongUser(senderId, true, new RongUserRepository.RongUserCallback() {
                @Override
                public void onSuccess(RongUserBean rongUser) {
                    avatarLoader.load(avatar, rongUser.getUserIcon());
                }

                @Override
                public void onError() {

                }
            });

        }
    }

    /**
     * Builds the audio label as the duration, then two single quotes, then three spaces per
     * second, capped at ten seconds. For example, 4 gives "4''" plus 12 spaces, and 25 gives
     * "25''" plus 30 spaces; zero or a negative duration adds no spaces.
     */
    private static String formatVoiceDuration(String voiceUrl, int voiceAudio) {
        StringBuilder builder = new StringBuilder();
        int step = Math.min(voiceAudio, 10);
        for (int i=0; i<step; i++) {
            builder.append("   ");
        }
        return voiceAudio + "''" + builder.toString();
    }

    /**
     * BRVAH 2.x BaseViewHolder.addOnClickListener: a click on this view, where the layout has it,
     * reaches the item child click listener.
     */
    private void addOnClickListener(final BaseViewHolder helper, int viewId) {
        // getViewOrNull lets one call serve every layout, because views absent from this row's
        // layout are skipped. The position passed on is the adapter position minus the header
        // rows, which gives the index into the data list.
        View view = helper.getViewOrNull(viewId);
        if (view != null) {
            view.setOnClickListener(v -> setOnItemChildClick(v, helper.getAdapterPosition() - getHeaderLayoutCount()));
        }
    }

    /**
     * Every row gets listeners on the fail marker and on the audio, video and image views where
     * these exist. The header avatar is clickable only on received messages, and the text and
     * action button only on call-cancel messages.
     */
    private void addChildClickListeners(BaseViewHolder helper, Message data) {
        addOnClickListener(helper, R.id.chat_item_fail);
        addOnClickListener(helper, R.id.chat_item_audio_layout_content);
        addOnClickListener(helper, R.id.chat_item_content_video);
        addOnClickListener(helper, R.id.chat_item_content_image);
        boolean selfMessage = data.getMessageDirection() == Message.MessageDirection.SEND;
        if (!selfMessage) {
            addOnClickListener(helper, R.id.chat_item_header);
        }
        if (MessageRouter.isCallCancelMessage(data.getContent())) {
            addOnClickListener(helper, R.id.chat_item_content_text);
            addOnClickListener(helper, R.id.btn_action);
        }
    }

    /**
     * Only private conversations are bound here. MessageRouter picks the callback matching the
     * content, and this IMDispatcher writes into the row's views. The match callbacks set text
     * only and load no avatar.
     */
    private void bindContent(final BaseViewHolder helper, Message data) {
        boolean selfMessage = data.getMessageDirection() == Message.MessageDirection.SEND;
        String senderId = data.getSenderUserId();
        if (data.getConversationType() == Conversation.ConversationType.PRIVATE) {
            MessageRouter.dispatchMessage(data.getContent(), new IMDispatcher() {
                @Override
                public void textMgs(TextMessage message) {
                    loadAvatar(helper, senderId, selfMessage);
                    helper.setText(R.id.chat_item_content_text, message.getContent());
                }

                @Override
                public void giftIm(GiftMessage message) {
                    loadAvatar(helper, senderId, selfMessage);
                    SimpleDraweeView giftView = helper.getView(R.id.chat_item_gift);
                    giftView.setImageURI(message.getIcon());
                    helper.setText(R.id.chat_item_content_text, message.getName());
                }

                @Override
                public void imageMgs(ImageMessage message) {
                    loadAvatar(helper, senderId, selfMessage);
                    final SimpleDraweeView imageView = helper.getView(R.id.chat_item_content_image);
                    // Once the image is loaded, the callback resizes the view to the size
                    // ImageSizer computes from the image's width and height; a null result leaves
                    // the layout params as they were.
                    ImageLoader.ImageLoaderCompanion.loadIntoView(
                        imageView,
                        message.getMediaUrl().toString(),
                        it -> {
                            if (it != null) {
                                ViewGroup.LayoutParams param = imageView.getLayoutParams();
                                ImageSize size = ImageSizer.computeImageSize(it.getWidth(), it.getHeight());
                                param.width = size.getWidth();
                                param.height = size.getHeight();
                                imageView.setLayoutParams(param);
                            }
                            return null;
                        }
                    );
                }

                @Override
                public void voiceMgs(VoiceMessage message) {
                    loadAvatar(helper, senderId, selfMessage);
                    String url = message.getUri().toString();
                    helper.setText(R.id.chat_item_content_audio, formatVoiceDuration(url, message.getDuration()));
                }

                @Override
                public void matchUser(MatchMessage message) {
                    // matchUser and matchBaoBao produce the same formatted string, with the
                    // sender's nickname inserted.
                    helper.setText(R.id.chat_item_content_text, String.format(context.getString(R.string.meet_match_user_str), message.getNickname()));
                }

                @Override
                public void matchBaoBao(MatchMessage message) {
                    helper.setText(R.id.chat_item_content_text, String.format(context.getString(R.string.meet_match_user_str), message.getNickname()));
                }

                @Override
                public void videoCancel(String tipStr) {
                    loadAvatar(helper, senderId, selfMessage);
                    // A cancel sent by this user shows the status string, while a received one
                    // reads as a missed video call.
                    String cancelString = selfMessage ? context.getString(R.string.meet_notify_video_status_str) :
                            context.getString(R.string.chat_missed_video_call);
                    helper.setText(R.id.chat_item_content_text, cancelString);
                }

                @Override
                public void videoReject(String tipStr) {
                    loadAvatar(helper, senderId, selfMessage);
                    helper.setText(R.id.chat_item_content_text, context.getString(R.string.meet_conversation_reject));
                }

                @Override
                public void videoBusy(String tipStr) {
                    loadAvatar(helper, senderId, selfMessage);
                    helper.setText(R.id.chat_item_content_text, context.getString(R.string.meet_conversation_busy));
                }

                @Override
                public void videoEnd(String tipStr) {
                    loadAvatar(helper, senderId, selfMessage);
                    // Unlike the other call outcomes, the end message shows the tip text carried
                    // by the message rather than a fixed resource.
                    helper.setText(R.id.chat_item_content_text, tipStr);
                }

                @Override
                public void videoTimeout(String tipStr) {
                    loadAvatar(helper, senderId, selfMessage);
                    helper.setText(R.id.chat_item_content_text, context.getString(R.string.meet_conversation_timeout));
                }

                @Override
                public void seduceCall() {
                    loadAvatar(helper, senderId, selfMessage);
                    // Shows the same missed-call text as a received video cancel.
                    helper.setText(R.id.chat_item_content_text, R.string.chat_missed_video_call);
                }

                @Override
                public void seduceImage(String thumb) {
                    loadAvatar(helper, senderId, selfMessage);
                    final SimpleDraweeView imageView = helper.getView(R.id.chat_item_content_image);
                    // Uses the same resize-on-load logic as imageMgs, with the thumbnail URL
                    // carried by the seduce message.
                    ImageLoader.ImageLoaderCompanion.loadIntoView(
                            imageView,
                            thumb,
                            it -> {
                                if (it != null) {
                                    ViewGroup.LayoutParams param = imageView.getLayoutParams();
                                    ImageSize size = ImageSizer.computeImageSize(it.getWidth(), it.getHeight());
                                    param.width = size.getWidth();
                                    param.height = size.getHeight();
                                    imageView.setLayoutParams(param);
                                }
                                return null;
                            }
                    );
                }

                @Override
                public void seduceVoice(String url, int audio) {
                    loadAvatar(helper, senderId, selfMessage);
                    helper.setText(R.id.chat_item_content_audio, formatVoiceDuration(url, audio));
                }

                @Override
                public void seduceVideo(String thumb) {
                    SimpleDraweeView imageView = helper.getView(R.id.chat_item_content_video);
                    // The video row shows only its thumbnail; taps on chat_item_content_video
                    // reach the child click listener set in addChildClickListeners.
                    imageView.setImageURI(thumb);
                    loadAvatar(helper, senderId, selfMessage);
                }

            });
        }
    }

    /**
     * getView throws when the layout has no fail view, so the exception is swallowed and such
     * layouts are skipped. The marker is shown only for messages whose status is FAILED.
     */
    private void bindSendStatus(BaseViewHolder helper, Message data) {
        View failView = null;
        try {
            failView = helper.getView(R.id.chat_item_fail);
        } catch (Exception e) {}
        if (failView != null) {
            failView.setVisibility(data.getSentStatus() == Message.SentStatus.FAILED ? View.VISIBLE : View.GONE);
        }
    }

    private void bindStatusAndTime(BaseViewHolder helper, Message data) {
        if (data.getConversationType() == Conversation.ConversationType.PRIVATE) {
            bindSendStatus(helper, data);
            bindTimeLabel(helper, data);
        }
    }

    /**
     * Shows a time label when this message was sent more than a minute after the one before it in
     * the list. A message sent 45 seconds after the previous one hides the label, and one sent 90
     * seconds after shows it. The first row compares against 0, so it shows its time for any send
     * time more than a minute after the epoch.
     */
    private void bindTimeLabel(BaseViewHolder helper, Message data) {
        boolean isSend = data.getMessageDirection() == Message.MessageDirection.SEND;
        long prev = 0;
        // The row's index is found by searching getData() for this message, and the message before
        // it supplies the comparison time.
        int index = getData().indexOf(data);
        long current = data.getSentTime();
        if (index > 0) {
            Message pre = getItem(index - 1);
            isSend = pre.getMessageDirection() == Message.MessageDirection.SEND;
            prev = pre.getSentTime();
        }
        TextView itemTimeTv = null;
        try {
            itemTimeTv = helper.getView(R.id.item_tv_time);
        } catch (Exception e) {}
        if (itemTimeTv != null) {
            if (current - prev > 60 * 1_000L) {
                // The format pattern is chosen from both the message time and the current time.
                String tip = TimeUtils.formatTime(current, TimeUtils.getFormatPattern(current, System.currentTimeMillis()));
                itemTimeTv.setText(tip);
                itemTimeTv.setVisibility(View.VISIBLE);
            } else {
                itemTimeTv.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Order matters: content first, then status and time, then addChildClickListeners last.
     */
    @Override
    protected void convert(BaseViewHolder helper, Message data) {
        bindContent(helper, data);
        bindStatusAndTime(helper, data);
        addChildClickListeners(helper, data);
    }

}
