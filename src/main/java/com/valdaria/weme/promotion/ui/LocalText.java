package com.valdaria.weme.promotion.ui;

/*package*/ final class LocalText {
    /*package*/ final class StationHeader {
        // data
        /*package*/ static final String JP_TEXT = "WEMEプレゼントルーム";
        /*package*/ static final String KR_TEXT = "위미선물방";
        /*package*/ static final String US_TEXT = "WEME Gift";
    }

    /*package*/ final class StationEmptyString {
        // data
        /*package*/ static final String JP_TEXT = "イベント準備中です。\n少々お待ちください。";
        /*package*/ static final String KR_TEXT = "새로운 이벤트가 준비 중입니다.\n조금만 기다려 주세요!";
        /*package*/ static final String US_TEXT = "A new event is being prepared.\nThanks for your patience!";
    }

    /*package*/ final class StationRewardMessage {
        // data
        /*package*/ static final String JP_TEXT = " [インストール]";
        /*package*/ static final String KR_TEXT = " [설치 후 로그인]";
        /*package*/ static final String US_TEXT = " [installation]";
    }

    /*package*/ final class StationGift {
        // data
        /*package*/ static final String JP_TEXT = "受け取る。";
        /*package*/ static final String KR_TEXT = "선물받기";
        /*package*/ static final String US_TEXT = "Receive";
    }

    /*package*/ final class PopupToday {
        // data
        /*package*/ static final String JP_TEXT = "今日はこれ以上表示しない。";
        /*package*/ static final String KR_TEXT = "오늘 하루 보지 않기";
        /*package*/ static final String US_TEXT = "Don't show this for today.";
    }

    /*package*/ final class PopupMore {
        // data
        /*package*/ static final String JP_TEXT = "もっと見る";
        /*package*/ static final String KR_TEXT = "상세보기";
        /*package*/ static final String US_TEXT = "more";
    }

    /*package*/ final class EndingPopupTitleString {
        // data
        /*package*/ static final String JP_TEXT = "wemeゲーム";
        /*package*/ static final String KR_TEXT = "위미게임";
        /*package*/ static final String US_TEXT = "WeMe Games";
    }

    /*package*/ final class EndingPopupOtherGamesString {
        // data
        /*package*/ static final String JP_TEXT = "他のゲームを見る";
        /*package*/ static final String KR_TEXT = "다른게임 더 보기";
        /*package*/ static final String US_TEXT = "More Game";
    }

    /*package*/ final class EndingPopupExitString {
        // data
        /*package*/ static final String JP_TEXT = "ゲーム終了";
        /*package*/ static final String KR_TEXT = "게임종료";
        /*package*/ static final String US_TEXT = "Quit Game";
    }
}
