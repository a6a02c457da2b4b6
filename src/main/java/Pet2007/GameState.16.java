/*
 * Interprets packed integer script commands against a shared game state. runCommands scans an int
 * array, keeps each command whose trigger kind and optional condition match, then dispatches on a
 * 4-bit action code: showing dialogue, changing maps, writing values or flag bits, placing pets,
 * and opening confirmations and option menus. The fields hold the world the commands act on: the
 * player, the pets list, the queued sprites, the items draw list, per-map obstacle tables, the
 * clock and the current stage's dialog strings. Confirmation and menu actions call runCommands
 * again on the same array with trigger kinds 9, 10 or 11, so one array can chain a choice into
 * further commands.
 */
package Pet2007;

import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameState {
    public boolean started;
    private boolean beating;
    /**
     * Latch for kind-0 dialogue: once set, later kind-0 dialogue is skipped while
     * accessState(2,0,false) reads below 2.
     */
    private boolean recovering;
    public boolean loaded;
    public boolean shown;
    /**
     * Set only when a competition entry passes every check in dialogue handler 1.
     */
    private boolean battleReady;
    public boolean menuOpen;
    public boolean dialogOpen;
    public boolean enabled;
    public boolean saving;
    public boolean dirty;
    boolean ready;
    public boolean focused;
    public byte stage;
    protected short[] tileValues;
    protected PetCanvas canvas;
    /**
     * Draw list that the map-change action rebuilds through insertSorted, starting with the player
     * and then each queued sprite.
     */
    protected Vector items;
    private byte stageState;
    public int action;
    public byte[] records;
    protected byte[] mapData;
    protected Pet player;
    /**
     * Stage recorded before a map change, a competition entry or a mode-2 menu pick.
     */
    private byte sourceStage;
    public byte errorCode;
    public byte[] tiles;
    protected byte[] attributes;
    /**
     * Four step offsets indexed 0-3, each an (x, y) delta pair, shared by all instances.
     */
    static byte[][] directions = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};
    protected int[] counters;
    /**
     * Bit flags: flag n lives in word n/32 at bit n%32 and is written by action 10. Its 10-bit
     * index reaches at most word 31.
     */
    private int[] bFlags;
    protected int[][] grid;
    /**
     * Per-map byte tables indexed by map number and then column. Action 8 skips maps whose row is
     * null.
     */
    private byte[][] obstacles;
    public short[] stats;
    public short[] limits;
    /**
     * Sprites of the current map. The map-change action re-adds each to the draw list, and action
     * 8 updates those whose data[8] matches a column.
     */
    protected Vector queue;
    private PetInfo selectedItem;
    public byte[] levels;
    Image background;
    public String message;
    /**
     * dialogs[0] holds line groups for the current stage that the scripted handlers show with
     * showFormatted or split into lines.
     */
    protected String[][] dialogs;
    /**
     * Pet entries whose kind is read from bits 4-9 of packed; the scripted handlers look for kinds
     * 1 and 2.
     */
    public Vector pets;
    /**
     * clock[3] is compared against the opening window of stages 0 and 1 and sets the wait offset
     * in stage 20.
     */
    public short[] clock;
    /**
     * Sprite remembered when dialogue falls through to the generic handler.
     */
    private PetSprite speaker;

    // Each command packs: bits 28-31 the trigger kind, bits 24-26 a condition
    // (bit 27 picks whether it is matched against sub or obj), bits 20-23 the action.
    final boolean runCommands(int[] commands, int kind, int sub, int obj, String[] msgs, PetSprite ptm) {
        // Returns false at once for a missing array or sub 7. Otherwise the result is true when a
        // kind-4 command ran or a map change ended the scan.
        if( commands==null || sub==7 )
            return false;
        boolean moved = false;
        for( int i=0;i<commands.length;i++ ) {
            int cond;
            // Example: 0x11200000 has kind 1, condition 1 and bit 27 clear, so it is compared with
            // sub. It runs only when kind is 1 and sub is 1, and its action is 2. A condition of 0
            // matches any sub and obj.
            if( (commands[i]>>28&0xf)!=kind || ((cond=commands[i]>>24&7)!=0
                    && !((commands[i]>>27&1)==0 ? cond==sub : cond==obj)) )
                continue;
            // Kind-4 triggers first turn the player to the direction stored in data[9] and clear
            // pending input, and the call then reports true.
            if( kind==4 ) {
                player.setDirection(player.data[9], 0);
                canvas.clearInput();
                moved = true;
            }
            // Label lets the menu action leave the whole command switch from inside its nested
            // code.
            commandSwitch:
            switch( commands[i]>>20&0xf ) {
            case 0: // dialogue
                // For kind 0 while state (2,0) is below 2, the dialogue plays only once: the first
                // run sets the latch and later runs break out.
                if( kind==0 && accessState(2,0,false)<2 ) {
                    if( recovering )
                        break;
                    recovering=true;
                }
                // Bits 2-9 pick the message (0-255) in msgs, and the low two bits pick the
                // scripted handler used when there is no pet speaker.
                String[] dlg=PetCanvas.split(msgs[commands[i]>>2&0xff]);
                for( int j=0;j<dlg.length;j++ ) {
                    char first;
                    int[] cold=null;
                    // A leading '@' attaches the speaker's targets, but only when a speaker is
                    // given. A leading '^' attaches the player's targets. Either way the marker
                    // character is removed before display.
                    if( (first=dlg[j].charAt(0))=='@' && ptm!=null ) {
                        cold=ptm.getTargets();
                        dlg[j]=dlg[j].substring(1);
                    } else if( first=='^' ) {
                        cold=player.getTargets();
                        dlg[j]=dlg[j].substring(1);
                    }
                    // When ptm is a Pet, the line is shown under its name, with the last flag true
                    // for kinds above 2. If ptm is null or not a Pet, the cast or the call throws
                    // and the catch block runs instead.
                    try {
                        Pet p=(Pet)ptm;
                        setWrappedText(dlg[j],cold,p.getText(0),-1,(p.packed>>4&0x3f)>2);
                    } catch( Exception e ) {
                        // no pet speaker: run the scripted handler of the current stage
                        int cmd=commands[i]&3;
                        // Stage 19 handler 1: the first kind-2 pet gives one item from its
                        // pendingMails to the player, renamed and stamped with the player's
                        // ownerId. Each kind-1 pet then receives one random remaining item, which
                        // replaces its list.
                        if( stage==19 ) {
                            switch( cmd ) {
                            case 1 :
                                showFormatted(dialogs[0][0]);
                                for( byte k=0;k<pets.size();k++ ) {
                                    Pet p;
                                    if( (( p=(Pet)pets.elementAt(k)).packed>>4&0x3f )==2 ) {
                                        // State 0 is set to 12 around pickTreasure and then to
                                        // errorCode, and action is re-read after each write.
                                        accessState(0,12,true);
                                        action=accessState(0,0,false);
                                        selectedItem=pickTreasure(p,p.pendingMails,true,null,null,false);
                                        accessState(0,errorCode,true);
                                        action=accessState(0,0,false);
                                        p.pendingMails.removeElement(selectedItem);
                                        selectedItem.setName(1,player.getText(0),false);
                                        selectedItem.focused=player.ownerId;
                                        player.pendingMails.addElement(selectedItem);
                                        // hand one of the remaining items to each other pet
                                        for( byte n=0;n<pets.size();n++ ) {
                                            Pet q;
                                            if( (( q=(Pet)pets.elementAt(n)).packed>>4&0x3f)==1 ) {
                                                selectedItem=(PetInfo)p.pendingMails.elementAt(nextRandom(p.pendingMails.size()));
                                                p.pendingMails.removeElement(selectedItem);
                                                q.pendingMails.removeAllElements();
                                                q.pendingMails.addElement(selectedItem);
                                            }
                                        }
                                        // Only the first kind-2 pet is used.
                                        break;
                                    }
                                }
                                showFormatted(dialogs[0][1]);
                                canvas.showPauseScreen();
                                break;
                            // Handler 2 challenges the first kind-1 pet, setting beating before
                            // challengePet.
                            case 2 :
                                showFormatted(dialogs[0][2]);
                                for( byte k=0;k<pets.size();k++ ) {
                                    Pet p;
                                    if( (( p=(Pet)pets.elementAt(k)).packed>>4&0x3f )==1 ) {
                                        beating=true;
                                        challengePet(p);
                                        action=accessState(0,0,false);
                                        focused=false;
                                        break;
                                    }
                                }
                                break;
                            case 3 :
                                showFormatted(dialogs[0][3]);
                                focused=false;
                                startBattle(20,5,2,3,true,true);
                                break;
                            default:
                                break;
                            }
                            break;
                        }
                        // Stage 20 handler 2 moves the cursor by the distance to the next value of
                        // the form 7 + 24k above clock[3]. For clock[3] = 10, start goes 7 to 31,
                        // giving 21; for clock[3] = 3 it stays 7, giving 4.
                        if( stage==20 ) {
                            switch( cmd ) {
                            case 1 :
                                showFormatted(dialogs[0][0]);
                                focused=false;
                                startBattle(20,6,2,1,true,true);
                                rebuildVisible();
                                enabled=true;
                                break;
                            case 2 :
                                showFormatted(dialogs[0][1]);
                                byte start=7;
                                while(start<=clock[3])
                                    start+=24;
                                setCursorPos(3,start-clock[3]);
                                applyElapsedTime(player);
                                startBattle(21,5,3,0,false,true);
                                enabled=false;
                                focused=false;
                                break;
                            default:
                                break;
                            }
                            break;
                        }
                        // Every other stage shows the line without a name, with the last flag set
                        // when a handler number is present, and then runs that handler.
                        speaker=ptm;
                        setWrappedText(dlg[j],cold,null,-1,cmd>0);
                        switch( cmd ) {
                        case 1: {
                            // Handler 1 is an entry check. The player must be bathed, have fatigue
                            // below 8, have a team size matching the line of dialogs[0][0] indexed
                            // by fatigue, and pass teamReady. Each failure shows its own message
                            // and stops.
                            if( !player.bathed ) {
                                message="你还没有资格参赛！";
                                setWrappedText(message,cold,null,-1,true);
                                break;
                            }
                            if( player.fatigue>=8 ) {
                                message="你已通过所有挑战！";
                                setWrappedText(message,cold,null,-1,true);
                                break;
                            }
                            String[] dme=PetCanvas.split(dialogs[0][0]);
                            // Team size is 1 alone or 2 with a child. For example, fatigue 3 with
                            // line "2" and no child gives 1 != 2, and the mismatch message gets
                            // the doubles word in place of %0.
                            byte players=(byte)(player.child==null?1:2);
                            byte npc=(byte)Integer.parseInt(dme[player.fatigue]);
                            if( players!=npc ) {
                                message="接下来的比赛是%0人比赛，你队伍里的人数与要求不符！";
                                String[] mwdme={npc==1?"单":"双"};
                                message=PetCanvas.formatString(message,mwdme);
                                setWrappedText(message,cold,null,-1,true);
                                break;
                            }
                            // On success the current stage is recorded, stageState is reset, state
                            // 0 is set to 8, and map 17 starts at the player's position and
                            // direction.
                            if( teamReady(npc) ) {
                                battleReady=true;
                                sourceStage=stage;
                                stageState=0;
                                accessState(0,8,true);
                                startBattle(17,player.data[0],player.data[1],player.data[9],true,true);
                                break;
                            }
                            message="恐怕你还没做好准备吧！";
                            setWrappedText(message,cold,null,-1,true);
                            break;
                        }
                        case 2:
                            accessState(0,15,true);
                            break;
                        case 3:
                            accessState(0,16,true);
                            break;
                        default:
                            break;
                        }
                    }
                }
                break;
            case 1: // change map
                // Fields: map in bits 14-19, x in bits 8-13, y in bits 2-7, facing in bits 0-1.
                sourceStage=stage;
                int map=commands[i]>>14&0x3f;
                int x=commands[i]>>8&0x3f;
                int y=commands[i]>>2&0x3f;
                int pos=commands[i]&3;
                resetView(3,true);
                setViewMode(3,0);
                // On stages 0 and 1, msgs[0] may hold two numbers forming an allowed clock[3]
                // window. Outside it, a too-early or too-late message is shown and the call
                // returns true without moving. Parse or index errors are printed, and the map
                // change goes ahead.
                if( stage<2 ) {
                    try {
                        String[] bt=PetCanvas.split(msgs[0]);
                        message=null;
                        if( bt.length==2 ) {
                            if( clock[3]<Integer.parseInt(bt[0]) )
                                message="时间还早，过会儿再来吧。";
                            else if( clock[3]>Integer.parseInt(bt[1]) )
                                message="太晚了，还是明天再来吧。";
                            if( message!=null ) {
                                setWrappedText(message,player.getTargets(),player.getText(0),-1,false);
                                return true;
                            }
                        }
                    } catch( Exception e ) { e.printStackTrace(); }
                }
                // A target of (0,0) means keep the player's current coordinates.
                if( x==0 && y==0 ) {
                    x=player.data[0];
                    y=player.data[1];
                }
                startBattle(map,x,y,pos,true,true);
                // The draw list is rebuilt after the new map starts, and the return skips any
                // later commands in the array.
                items.removeAllElements();
                insertSorted((PetSprite)player);
                for( short j =0;j<queue.size();j++ )
                    insertSorted((PetSprite)queue.elementAt(j));
                return true;
            case 2:
                // The low 20 bits go to the speaker's values[2]. Without a speaker they go to
                // state slot 5 when the array is the very grid[0] object, and to slot 4 otherwise.
                int map1=commands[i]&0xfffff;
                if( ptm!=null )
                    ptm.values[2]=(short)map1;
                else if( commands==grid[0] )
                    accessState(5,map1,true);
                else
                    accessState(4,map1,true);
                break;
            case 3:
                // Bits 12-19 give the map, bits 4-11 a value and bits 0-3 a third argument for
                // layerValue.
                int map3=commands[i]>>12&0xff;
                layerValue(map3,commands[i]>>4&0xff,commands[i]&0xf,true);
                if( map3==stage ) {
                    for( int j=0;j<queue.size();j++ )
                        queue.elementAt(j);
                }
                break;
            case 4:
                handleOption(commands[i]&0xfffff);
                break;
            case 5: // place the meeting pets
                // Fields: map in bits 14-19, place in bits 8-13, meeting type in bits 4-7, facing
                // in bits 2-3, and mode in bits 0-1. Mode 1 leaves the placed pet active.
                int map2=commands[i]>>14&0x3f;
                int place=commands[i]>>8&0x3f;
                int meetType=commands[i]>>4&0xf;
                int rating=commands[i]>>2&3;
                int p1=commands[i]&3;
                for( byte k=0;k<pets.size();k++ ) {
                    Pet p=(Pet)pets.elementAt(k);
                    // Type 0 places every pet near the player and turns it toward the player. The
                    // second test always sets the direction, so the vertical result wins unless
                    // the rows match. Pet (5,6) and player (2,3) end facing 2; pet (5,3) and
                    // player (2,3) end facing 3.
                    if( meetType==0 ) {
                        player.setDirection(0,0);
                        player.active=false;
                        p.active=p1==1;
                        p.setDirection(rating,p1);
                        placeUnit(p,true,-1,-1,rating,p1,false,true);
                        // turn the pet to face the player
                        if( p.data[0]>player.data[0] ) p.setDirection(3,p1);
                        else if( p.data[0]==player.data[0] ) {
                            if( p.data[1]>player.data[1] ) p.setDirection(2,p1);
                            else p.setDirection(0,p1);
                        } else p.setDirection(1,p1);
                        if( p.data[1]>player.data[1] ) p.setDirection(2,p1);
                        else if( p.data[1]==player.data[1] ) {
                            if( p.data[0]>player.data[0] ) p.setDirection(3,p1);
                            else p.setDirection(1,p1);
                        } else p.setDirection(0,p1);
                    } else if( meetType==p.groupId ) {
                        player.active=false;
                        p.active=p1==1;
                        p.sick=p.active;
                        p.setDirection(rating,p1);
                        focused=true;
                        placeUnit(p,false,map2,place,rating,p1,false,true);
                        if( stage==18 ) {
                            p.values[1]=player.values[1];
                            break;
                        }
                        // Stage 22 shows two lines, marks the player bathed, drops the pet from
                        // the draw list and moves to map 2. Stage 23 does the same without those
                        // middle steps.
                        if( stage==22 ) {
                            rebuildVisible();
                            p.active=false;
                            player.active=false;
                            showFormatted(dialogs[0][0]);
                            player.bathed=true;
                            items.removeElement(p);
                            player.setDirection(0,0);
                            showFormatted(dialogs[0][1]);
                            player.active=true;
                            startBattle(2,player.data[0],player.data[1],player.data[9],true,true);
                            break;
                        }
                        if( stage==23 ) {
                            rebuildVisible();
                            p.active=false;
                            player.active=false;
                            showFormatted(dialogs[0][0]);
                            player.active=true;
                            startBattle(2,player.data[0],player.data[1],player.data[9],true,true);
                        }
                        break;
                    }
                }
                rebuildVisible();
                // Stage 24 continues to map 25 after the placement, whatever pets matched.
                if( stage==24 ) {
                    showFormatted(dialogs[0][0]);
                    player.active=true;
                    startBattle(25,player.data[0],player.data[1],player.data[9],true,true);
                }
                break;
            case 6:
                break;
            case 7:
                break;
            case 8: // set an obstacle value of a map
                // Bits 10-17 give the map, bits 0-4 the column and bits 5-9 the value. A value of
                // 0 leaves the table as is. On the current map, sprites in that column get data[7]
                // reset to -1.
                byte current=stage;
                int p7=commands[i]>>10&0xff;
                int x3=commands[i]&0x1f;
                int y3=commands[i]>>5&0x1f;
                if( obstacles[p7]!=null ) {
                    if( y3>0 )
                        obstacles[p7][x3]=(byte)y3;
                    if( p7==current )
                        for( int k=0;k<queue.size();k++ ) {
                            PetSprite p8;
                            if( (p8=(PetSprite)queue.elementAt(k)).data[8]==x3 )
                                p8.data[7]=-1;
                        }
                }
                break;
            case 9:
                save();
                break;
            case 10: // set or clear one bit of the flags
                // Example: opA 37 and opB 1 address word 1, bit 5. Clearing first makes the
                // command write the bit exactly, so opB 0 clears it.
                int opA=commands[i]>>1&0x3ff;
                int opB=commands[i]&1;
                int byteIndex = opA / 32;
                int bitIndex = opA % 32;
                bFlags[byteIndex] &= ~(1 << bitIndex);
                bFlags[byteIndex] |= (opB << bitIndex);
                break;
            case 11: // confirmation
                // Bits 14-19 pick the prompt, bits 8-13 the outcome mode and the low byte a gate.
                // With a nonzero gate and Pet.isAvailable() false, the prompt is never asked and
                // kind-10 commands run. The same happens on refusal. On acceptance, mode 1 runs
                // the speaker's dialogue, mode 2 sets state 0 to 17, and other modes run the
                // kind-9 commands.
                int id=commands[i]>>14&0x3f;
                int p10=commands[i]>>8&0x3f;
                int p11;
                if( (p11=commands[i]&0xff)>0 && !Pet.isAvailable() || !canvas.confirm(msgs[id]) ) {
                    runCommands(commands,10,sub,obj,msgs,ptm);
                    break;
                }
                if( p10==1 ) {
                    runDialogue(ptm);
                    break;
                }
                if( p10==2 ) {
                    accessState(0,17,true);
                    break;
                }
                runCommands(commands,9,sub,obj,msgs,ptm);
                break;
            case 12: // option menu
                // The chosen message splits into a header line and one line per option. Bits 8-13
                // select the menu mode, and a nonzero low byte closes the menu when
                // Pet.isAvailable() is false.
                int p1s=commands[i]>>14&0x3f;
                int p2s=commands[i]>>8&0x3f;
                int p3s;
                if( (p3s=commands[i]&0xff)>0 && !Pet.isAvailable() )
                    break;
                // In mode 1, when stat 0 is 0 and stat 2 equals the pet's health, a delivery
                // completes instead of the menu. Stat 5 gets 1 or 0 depending on stat 4's sign,
                // and the reply differs for late and thanked deliveries.
                if( p2s==1 ) {
                    Pet sel=(Pet)ptm;
                    if( player.getStat(0)==0 && player.getStat(2)==sel.health ) {
                        player.changeStat(5,player.getStat(4)>=0?1:0,false);
                        switch( player.getStat(5) ) {
                        case 0:
                            message="我的信？怎么这么晚才送来？！";
                            break;
                        case 1:
                            message="我的信？太谢谢了，真是劳烦你了呢！";
                            break;
                        default:
                            break;
                        }
                        setWrappedText(message,sel.getTargets(),sel.getText(0),-1,(sel.packed>>4&0x3f)>2);
                        break;
                    }
                }
                String[] dm=PetCanvas.split(msgs[p1s]);
                if( dm.length>1 ) {
                    String header=dm[0];
                    boolean[] open=new boolean[dm.length-1];
                    byte[] mwd=new byte[open.length];
                    byte a;
                    // Every option starts open, and mwd maps each option index to itself, because
                    // the left index is read before the increment.
                    for( a=0;a<open.length;mwd[a]=a++ ) open[a]=true;
                    switch( p2s ) {
                    case 1:
                        Pet sel1=(Pet)ptm;
                        // Mode 1 rules need at least six option lines. Option 0 needs a cooldown
                        // matching this pet's health, kind-2 pets close options 2 onward, and
                        // options 2-5 depend on visibility, the seed, no child, live pending mail
                        // and sickness.
                        open[0]=player.cooldowns[0]>0 && player.cooldowns[1]==sel1.health;
                        if( ( sel1.packed>>4&0x3f )==2 ) {
                            for( a=2;a<open.length;a++ )
                                open[a]=false;
                            break;
                        }
                        open[2]=sel1.visible&&sel1.verifySeed();
                        open[3]=sel1.visible&&player.child==null;
                        open[4]=anyAlive(sel1.pendingMails)&&sel1.visible&&open[3]&&player.verifyTimestampB();
                        open[5]=sel1.sick;
                        break;
                    default:
                        break;
                    }
                    // Two passes count and then copy the open options, so the menu lists only what
                    // is allowed.
                    byte avail=0;
                    for( a=0;a<open.length;a++ ) if( open[a] ) avail++;
                    String[] choice=new String[avail];
                    avail=0;
                    for( a=0;a<open.length;a++ ) if( open[a] ) choice[avail++]=dm[a+1];
                    int selected=canvas.selectFromMenu(header,choice,p2s==2?player.owned:null);
                    // map the index among shown options back to the full option list
                    for( a=0;a<open.length;a++ ) if( !open[a] ) {
                        if( selected>=a )
                            selected++;
                    }
                    switch( p2s ) {
                    case 1:
                        // Out-of-range picks do nothing. A valid pick hides the pet, and a kind-2
                        // pet with a nonzero pick instead recites the dialogs[0][0] lines and
                        // returns.
                        if( selected<0 || selected>=open.length ) break;
                        ((Pet)ptm).visible=false;
                        Pet p=(Pet)ptm;
                        if( ( p.packed>>4&0x3f )==2 && mwd[selected]!=0 ) {
                            String[] dme=PetCanvas.split(dialogs[0][0]);
                            String[] p4={""};
                            // Line d gets one value for %0: the player's name, fatigue+1, age/20+1
                            // (age 45 gives 3), the happiest companion's name, or empty.
                            for( byte d=0;d<dme.length;d++ ) {
                                switch( d ) {
                                case 0:
                                    p4[0]=player.getText(0);
                                    break;
                                case 1:
                                    p4[0]=""+(player.fatigue+1);
                                    break;
                                case 2:
                                    p4[0]=""+(player.getAge()/20+1);
                                    break;
                                case 3:
                                    // The search starts with the first pet and replaces only on
                                    // strictly greater happiness, so ties keep the earlier pet.
                                    // The name swap applies only to a later winner, and the child
                                    // is checked last.
                                    Pet pf=(Pet)pets.elementAt(0);
                                    p4[0]=pf.getText(0);
                                    byte mwdme=pf.getHappiness();
                                    for( byte f=1;f<pets.size();f++ ) {
                                        if( ( pf=(Pet)pets.elementAt(f)).getHappiness()>mwdme ) {
                                            mwdme=pf.getHappiness();
                                            p4[0]=pf.getText(0);
                                            if( p4[0].equals("博士") ) p4[0]="我";
                                        }
                                    }
                                    if( player.child!=null ) {
                                        if( player.child.getHappiness()>mwdme ) {
                                            mwdme=player.child.getHappiness();
                                            p4[0]=player.child.getText(0);
                                        }
                                    }
                                    break;
                                case 4:
                                    p4[0]="";
                                    break;
                                default:
                                    break;
                                }
                                setWrappedText(PetCanvas.formatString(dme[d],p4),p.getTargets(),p.getText(0),-1,false);
                            }
                            return moved;
                        }
                        // Otherwise the original option number picks delivery, meeting, opponent,
                        // invite reply, challenge or ending the battle with the child.
                        switch( mwd[selected] ) {
                        case 0:
                            handleDelivery(p);
                            break;
                        case 1:
                            handleMeeting(p);
                            break;
                        case 2:
                            setOpponent(p);
                            break;
                        case 3:
                            respondInvite(p);
                            break;
                        case 4:
                            beating=true;
                            challengePet(p);
                            break;
                        case 5:
                            endBattle(player,player.child,false);
                            break;
                        default:
                            break;
                        }
                        break;
                    case 2:
                        // Mode 2 refuses when the player has no live pending mail. An owned choice
                        // then runs kind-11 commands with sub and obj set to the option number
                        // plus 1, so option 2 matches condition 3.
                        if( !anyAlive(player.pendingMails) ) {
                            message="没有宝贝可以战斗，无法出城！";
                            setWrappedText(message,null,null,-1,false);
                            break;
                        }
                        if( selected<0||selected>=open.length )
                            break;
                        sourceStage=stage;
                        if( player.isOwned(selected) ) {
                            selected=mwd[selected]+1;
                            runCommands(commands,11,selected,selected,msgs,ptm);
                        } else {
                            message="该地区暂不开放！";
                            setWrappedText(message,null,null,-1,false);
                        }
                        break;
                    case 3:
                        // Mode 3 sets state 0 to 6 or 7. Modes 4 and 5 pass the raw pick on
                        // unchanged, including a cancel value.
                        switch( selected ) {
                        case 0:
                            accessState(0,6,true);
                            break;
                        case 1:
                            accessState(0,7,true);
                            break;
                        default:
                            break;
                        }
                        break;
                    case 4:
                        startGame(selected);
                        break;
                    case 5:
                        setMenuIndex(selected);
                        break;
                    default:
                        break;
                    }
                    break commandSwitch;
                }
                break;
            case 13: // move the player
                // Both coordinates are read from bits 10-15 and written to the player's cell, then
                // applyRange updates the player's values from them.
                byte x1=(byte)(commands[i]>>10&0x3f);
                byte y1=(byte)(commands[i]>>10&0x3f);
                player.data[0]=x1;
                player.data[1]=y1;
                applyRange(x1,y1,player.values);
                break;
            case 14:
                // Action 14 passes bits 14-19, 8-13, 6-7 and 0-5 to setCell.
                setCell(commands[i]>>14&0x3f,commands[i]>>8&0x3f,commands[i]>>6&3,commands[i]&0x3f);
                break;
            default:
                break;
            }
        }
        // Reached after the whole array is scanned, reporting only whether a kind-4 command ran.
        return moved;
    }
}
